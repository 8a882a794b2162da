package org.ixvanix.manager.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.Log;

/**
 * Reads and writes property files: UTF-8 text made of "Key : value" lines, sections separated by
 * blank lines, continuation lines starting with a space or tab, and "#" comment lines.
 */
public class PropertyParser {
	private static final Logger logger = Log.getLogger(PropertyParser.class);

	/**
	 * Returns the sections of the file, or null when the file cannot be read.
	 */
	public List<PropertySection> readFromFile(File file) {
		if (file == null || !file.isFile()) {
			logger.error("Cannot find the property file: " + file); //$NON-NLS-1$
			return null;
		}

		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Cannot read the property file: " + file); //$NON-NLS-1$
			logger.throwing(e);
			return null;
		}

		List<PropertySection> sections = new ArrayList<PropertySection>();
		ArrayList<Property> current = null;
		Property last = null;
		for (String line : lines) {
			// A byte order mark is stripped wherever it starts a line, in practice only the first.
			if (line.startsWith("\uFEFF")) { //$NON-NLS-1$
				line = line.substring(1);
			}
			// A whitespace-only line also ends the section and resets last, so a continuation
			// after it is dropped.
			if (line.trim().isEmpty()) {
				// a blank line ends the section
				current = null;
				last = null;
				continue;
			}
			// Only "#" in the first column starts a comment. An indented "#" is continuation text.
			if (line.startsWith("#")) { //$NON-NLS-1$
				continue;
			}
			// charAt(0) is reached only for non-empty lines. A continuation before any key is
			// ignored, and the first one replaces an empty value instead of adding a newline.
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (last != null) {
					String text = line.strip();
					last.setValue(last.getValue().isEmpty() ? text : last.getValue() + "\n" + text); //$NON-NLS-1$
				}
				continue;
			}
			// Split at the first colon only: "a : b:c" gives key "a" and value "b:c".
			int idx = line.indexOf(':');
			if (idx < 0) {
				logger.warn("Ignored line in " + file + ": " + line); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			// Sections are created lazily, so runs of blank lines add no empty section.
			if (current == null) {
				current = new ArrayList<Property>();
				PropertySection section = new PropertySection();
				section.setProperties(current);
				sections.add(section);
			}
			last = new Property(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			current.add(last);
		}
		return sections;
	}

	/**
	 * Writes the sections in the format readFromFile reads. Empty lines inside a value are dropped.
	 */
	public static void writeToFile(List<PropertySection> sections, File file) throws UMException {
		StringBuilder sb = new StringBuilder();
		for (PropertySection section : sections) {
			if (section == null || section.getProperties() == null || section.getProperties().isEmpty()) {
				continue;
			}
			for (Property prop : section.getProperties()) {
				String value = prop.getValue() == null ? "" : prop.getValue(); //$NON-NLS-1$
				// An empty value still yields one empty element, so the key is written with an
				// empty value. "a\n\nb" is written as "K : a" then " b".
				String[] valueLines = value.split("\r?\n"); //$NON-NLS-1$
				sb.append(prop.getName()).append(" : ").append(valueLines[0].trim()).append('\n'); //$NON-NLS-1$
				for (int i = 1; i < valueLines.length; i++) {
					if (!valueLines[i].trim().isEmpty()) {
						sb.append(' ').append(valueLines[i].trim()).append('\n');
					}
				}
			}
			// A blank line after each section is what the reader takes as the section end.
			sb.append('\n');
		}

		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				Files.createDirectories(parent.toPath());
			}
			// Replaces any existing content of the file.
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.throwing(e);
			throw new UMException(ErrorCode.CANNOT_WRITE_FILE, file.getAbsolutePath(), e);
		}
	}
}
