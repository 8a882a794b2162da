/*
 * Builds a small zip and unpacks it. The zip holds an executable under data, a top-level script
 * and an entry whose name climbs out with "..". The test then checks the written file list, the
 * extracted files and the executable bit.
 */
package org.ixvanix.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file list written while unpacking is what the installer checks and the uninstaller removes.
 */
public class ZipLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipWritesTheListOfInstalledPathsOnly() throws Exception {
		File zip = tmp.newFile("p.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Every entry holds one byte and none is given permissions, so the executable bit
			// checked below must come from unpacking.
			for (String name : new String[] { "data/tool/bin/run.sh", "install.sh", "data/tool/README", "data/../../evil" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write("x".getBytes(StandardCharsets.UTF_8));
			}
		}
		File dest = new File(tmp.getRoot(), "temp/p");
		File list = new File(dest, "p.list");

		ZipLibrary zipLibrary = new ZipLibrary(zip.getAbsolutePath(), list.getAbsolutePath());
		assertTrue(zipLibrary.unzip(dest.getAbsolutePath(), null) > 0);
		zipLibrary.close();

		// relative to the installed path, folders before what they hold, scripts left out
		assertEquals(Arrays.asList("tool", "tool/bin", "tool/bin/run.sh", "tool/README"),
				Files.readAllLines(list.toPath(), StandardCharsets.UTF_8));
		// install.sh is extracted even though it is kept off the list.
		assertTrue(new File(dest, "install.sh").exists());
		assertTrue(new File(dest, "data/tool/bin/run.sh").canExecute());
		// The ".." entry must leave no file named evil at the temporary root.
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}
}
