package org.ixvanix.manager.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.download.IDownloadManagerMonitor;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;

/**
 * Extracts a zip archive. When a list file path is given, unzip also writes the list of the
 * installed paths: the entries under "data/" without that prefix, folders included (parents
 * before children), one per line with "/" separators, UTF-8.
 */
public class ZipLibrary {
	private static final Logger logger = Log.getLogger(ZipLibrary.class);
	private static final String DATA_DIRECTORY = "data";
	private static final int BUFFER_SIZE = 64 * 1024;

	private final String zipPath;
	private final String listFilePath;
	/**
	 * Opened by the constructor and held until close().
	 */
	private final ZipFile zipFile;

	public ZipLibrary(String zipPath, String listFilePath) throws UMException {
		this.zipPath = zipPath;
		this.listFilePath = listFilePath;
		if (zipPath == null)
			throw new UMException(ErrorCode.CANNOT_UNZIP_FILE, "no archive path");
		try {
			this.zipFile = new ZipFile(zipPath);
		} catch (IOException e) {
			logger.error("Cannot open archive " + zipPath + " : " + e);
			throw new UMException(ErrorCode.CANNOT_UNZIP_FILE, zipPath, e);
		}
	}

	public long unzip(String destDir, IDownloadManagerMonitor monitor) throws IOException, UMException {
		return unzip(destDir, monitor, -1);
	}

	/**
	 * Extracts every entry under destDir and returns the bytes written. Progress goes to
	 * monitor.extractWorked as a percentage of uncompressedSize (when both are given). Throws
	 * CANCELED_DOWNLOADING_PACKAGE_FILE when the monitor is canceled. Entries that would land
	 * outside destDir are skipped.
	 */
	public long unzip(String destDir, IDownloadManagerMonitor monitor, long uncompressedSize)
			throws IOException, UMException {
		// Absolute and normalized, so the startsWith checks in resolve compare like with like.
		Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
		Files.createDirectories(dest);
		Path dataDir = dest.resolve(DATA_DIRECTORY);
		Set<String> installedPaths = new LinkedHashSet<String>();
		long total = 0;
		int lastPercent = -1;
		byte[] buffer = new byte[BUFFER_SIZE];

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			checkCanceled(monitor);
			ZipEntry entry = entries.nextElement();
			// Backslashes become '/', so entries made on Windows nest properly and "..\" is also
			// caught by resolve.
			String name = entry.getName().replace('\\', '/');
			Path out = resolve(dest, name);
			// Skipped entries are not added to the list.
			if (out == null)
				continue;

			if (entry.isDirectory()) {
				Files.createDirectories(out);
			} else {
				// Parents are created even when the archive has no folder entries.
				Files.createDirectories(out.getParent());
				try (InputStream in = zipFile.getInputStream(entry); OutputStream os = Files.newOutputStream(out)) {
					int read;
					while ((read = in.read(buffer)) != -1) {
						checkCanceled(monitor);
						os.write(buffer, 0, read);
						total += read;
						// Reported only when the whole percent changes, e.g. 5,000 of 20,000 bytes
						// gives 25. There are at most 101 calls.
						if (monitor != null && uncompressedSize > 0) {
							// Capped at 100 in case uncompressedSize is below the real size.
							int percent = (int) Math.min(100, total * 100 / uncompressedSize);
							if (percent != lastPercent) {
								monitor.extractWorked(percent);
								lastPercent = percent;
							}
						}
					}
				}
				// Made executable for every user; the result is not checked.
				if (name.endsWith(".sh"))
					out.toFile().setExecutable(true, false);
			}
			addInstalledPath(installedPaths, dataDir, out);
		}

		if (listFilePath != null) {
			Path listFile = new File(listFilePath).toPath();
			if (listFile.toAbsolutePath().getParent() != null)
				Files.createDirectories(listFile.toAbsolutePath().getParent());
			// Written in entry order; the set drops duplicates.
			Files.write(listFile, installedPaths, StandardCharsets.UTF_8);
		}
		return total;
	}

	/**
	 * Extracts only the named entries under destDir, keeping their names. Returns the bytes written.
	 */
	public long unzipSelectedList(String destDir, List<String> entryNames) throws UMException {
		Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
		long total = 0;
		for (String name : entryNames) {
			// Names are looked up exactly as stored, without converting backslashes.
			ZipEntry entry = zipFile.getEntry(name);
			Path out = resolve(dest, name);
			if (entry == null || out == null)
				throw new UMException(ErrorCode.PACKAGE_NOT_FOUND, name + " in " + zipPath);
			try {
				Files.createDirectories(out.getParent());
				try (InputStream in = zipFile.getInputStream(entry)) {
					// Replaces existing files; no cancel check or progress here.
					total += Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				throw new UMException(ErrorCode.CANNOT_UNZIP_FILE, name, e);
			}
		}
		return total;
	}

	public void close() {
		ResourceUtil.closeObjectSilently(zipFile);
	}

	/**
	 * Target path of an entry, or null when it would be outside dest.
	 */
	private static Path resolve(Path dest, String name) {
		Path out = dest.resolve(name).normalize();
		// Path.startsWith compares whole segments, so "/dest2" is not inside "/dest". An entry
		// naming dest itself is skipped without a warning.
		if (out.equals(dest) || !out.startsWith(dest)) {
			if (!out.equals(dest))
				logger.warn("Skipped archive entry outside the target folder: " + name);
			return null;
		}
		return out;
	}

	private void checkCanceled(IDownloadManagerMonitor monitor) throws UMException {
		if (monitor != null && monitor.isCanceled())
			throw new UMException(ErrorCode.CANCELED_DOWNLOADING_PACKAGE_FILE, zipPath);
	}

	/**
	 * Adds the path of an extracted entry relative to dataDir, after its parent folders; entries
	 * outside dataDir are not listed.
	 */
	private static void addInstalledPath(Set<String> paths, Path dataDir, Path out) {
		// dataDir itself is never listed.
		if (!out.startsWith(dataDir) || out.equals(dataDir))
			return;
		StringBuilder relative = new StringBuilder();
		for (Path segment : dataDir.relativize(out)) {
			if (relative.length() > 0)
				relative.append('/');
			relative.append(segment.toString());
			// Each prefix is added in turn: "data/a/b.txt" adds "a" then "a/b.txt". The set keeps
			// the first occurrence, so parents stay before children.
			paths.add(relative.toString());
		}
	}
}
