/*
 * Tests PropertyParser on a hand-written package list, the Package values read from it, a write
 * and read-back round trip, and numeric ordering in PackageVersion.
 */
package org.ixvanix.manager.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.ixvanix.manager.core.config.PropertyParser;
import org.ixvanix.manager.core.model.PropertySection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the package list format that every repository file and the installed list rest on.
 */
public class PackageListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sectionsContinuationLinesAndValuesWithColons() throws Exception {
		File list = tmp.newFile("pkg_list");
		// The list covers these cases: a comment line, a continuation line that starts with a
		// space, a comma list with uneven spaces, two blank lines that still make a single break
		// between sections, and a value that contains colons.
		Files.write(list.toPath(), String.join("\n", "# a comment", "Package : docs", "Version : 1.0.0",
				"License : first line", " second line", "Install-dependency : a, b ,c", "Path : binary/docs.zip",
				"", "", "Package : other", "Popup : see http://example.invalid:8080/x", "")
				.getBytes(StandardCharsets.UTF_8));

		List<PropertySection> sections = new PropertyParser().readFromFile(list);
		assertEquals(2, sections.size());
		Package docs = new Package(sections.get(0).getProperties());
		// Path is resolved against this base URL, giving file:/repo/snapshots/s1/binary/docs.zip.
		docs.setBaseURL(new URL("file:/repo/snapshots/s1"));
		assertEquals("first line\nsecond line", docs.getLicense());
		assertEquals(Arrays.asList("a", "b", "c"), docs.getDependentPackageNames());
		assertEquals("file:/repo/snapshots/s1/binary/docs.zip", docs.getURL().toString());
		assertEquals("see http://example.invalid:8080/x", new Package(sections.get(1).getProperties()).getPopup());

		// what is written reads back the same
		File copy = new File(tmp.getRoot(), "copy");
		PropertyParser.writeToFile(sections, copy);
		// The round trip is checked by comparing the toString output of both section lists.
		assertEquals(sections.toString(), new PropertyParser().readFromFile(copy).toString());
	}

	@Test
	public void versionsCompareNumerically() {
		assertTrue(new PackageVersion("1.10.0").compareTo(new PackageVersion("1.9.2")) > 0);
		// Missing trailing parts count as zero, so 1.0 equals 1.0.0, and an empty version sorts
		// below 0.0.1.
		assertEquals(0, PackageVersion.compareTo(new PackageVersion("1.0"), new PackageVersion("1.0.0")));
		assertTrue(PackageVersion.compareTo(new PackageVersion(""), new PackageVersion("0.0.1")) < 0);
	}
}
