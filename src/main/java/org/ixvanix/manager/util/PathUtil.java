package org.ixvanix.manager.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.packagemanager.ui.util.CopyDir;

/**
 * File and path helpers. Methods returning boolean report failures by returning false and logging.
 */
public class PathUtil {
	private static final Logger logger = Log.getLogger(PathUtil.class);

	/**
	 * Joins the parts with the file separator, skipping null or empty parts and avoiding doubled
	 * separators, e.g. get("a/", "/", "b") gives "a/b".
	 */
	public static String get(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty())
				continue;
			// The first part is kept as given, so an absolute path keeps its leading separator.
			if (sb.length() == 0) {
				sb.append(part);
				continue;
			}
			boolean endsWithSeparator = isSeparator(sb.charAt(sb.length() - 1));
			boolean startsWithSeparator = isSeparator(part.charAt(0));
			// Only one separator is dropped at each join.
			if (endsWithSeparator && startsWithSeparator)
				sb.append(part.substring(1));
			else if (endsWithSeparator || startsWithSeparator)
				sb.append(part);
			else
				sb.append(File.separator).append(part);
		}
		return sb.toString();
	}

	private static boolean isSeparator(char c) {
		// '/' is accepted on every platform, as well as the native separator.
		return c == '/' || c == File.separatorChar;
	}

	public static String getFromInstalledPath(SDKInfo sdkInfo, String... parts) {
		String[] all = new String[parts.length + 1];
		all[0] = sdkInfo.getInstalledPath();
		System.arraycopy(parts, 0, all, 1, parts.length);
		return get(all);
	}

	public static String getFromHome(String name) {
		return get(System.getProperty("user.home"), name);
	}

	/**
	 * %APPDATA%/name, or the home folder when APPDATA is not set.
	 */
	public static String getFromAppData(String name) {
		String appData = System.getenv("APPDATA");
		// An empty APPDATA is treated like an unset one.
		if (appData == null || appData.isEmpty())
			return getFromHome(name);
		return get(appData, name);
	}

	/**
	 * Folder of the jar holding this class, or the classes folder itself when not run from a jar.
	 */
	public static String getExecutableJarParentDir() {
		try {
			File location = new File(PathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// When run from a jar the location is the jar file, so its folder is used.
			if (location.isFile())
				location = location.getParentFile();
			return location.getAbsolutePath();
		} catch (URISyntaxException e) {
			logger.throwing(e);
			// Falls back to the working folder.
			return new File("").getAbsolutePath();
		}
	}

	/**
	 * Last segment of a path written with '/' or '\'.
	 */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		// With no separator, lastIndexOf gives -1 and the whole string is returned. A trailing
		// separator gives "".
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(index + 1);
	}

	/**
	 * Deletes a file or a whole folder tree; a symbolic link is deleted, not followed. True when
	 * nothing is left.
	 */
	public static boolean remove(File file) {
		if (file == null)
			return false;
		Path path = file.toPath();
		// With NOFOLLOW_LINKS a dangling link still counts as existing and gets deleted. A path
		// that is already gone counts as success.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
			return true;
		// A link to a folder is not treated as a directory here, so the folder it points to is
		// left untouched.
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					remove(child);
			}
		}
		try {
			Files.delete(path);
			return true;
		} catch (IOException e) {
			logger.error("Cannot delete " + file + " : " + e);
			return false;
		}
	}

	public static boolean remove(String path) {
		if (path == null)
			return false;
		return remove(new File(path));
	}

	/**
	 * Deletes every child of dir except the one named keepChildName.
	 */
	public static void removeExceptDirectory(String dir, String keepChildName) {
		if (dir == null)
			return;
		File[] children = new File(dir).listFiles();
		if (children == null)
			return;
		for (File child : children) {
			// The name must match exactly; a null keepChildName keeps nothing.
			if (!child.getName().equals(keepChildName))
				remove(child);
		}
	}

	/**
	 * Copies one file, replacing the destination and creating its parent folders.
	 */
	public static boolean fileCopy(String src, String dst) {
		try {
			Path target = new File(dst).toPath();
			createParent(target);
			// COPY_ATTRIBUTES keeps at least the modification time.
			Files.copy(new File(src).toPath(), target, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			return true;
		} catch (IOException e) {
			logger.error("Cannot copy " + src + " to " + dst + " : " + e);
			return false;
		}
	}

	/**
	 * Moves src to the path dst (not into it). When both are folders, the content of src is merged
	 * into dst, replacing existing files. Falls back to copy and delete when renaming fails.
	 */
	public static boolean move(File src, File dst) {
		Path source = src.toPath();
		Path target = dst.toPath();
		if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
			logger.error("Cannot move " + src + " : it does not exist");
			return false;
		}
		// dst is checked with links followed, so a link to a folder also receives a merge.
		if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(target)) {
			File[] children = src.listFiles();
			if (children == null)
				return false;
			for (File child : children) {
				// Stops at the first failure; children already moved stay moved.
				if (!move(child, new File(dst, child.getName())))
					return false;
			}
			return remove(src);
		}
		try {
			createParent(target);
			// A rename that fails, e.g. a folder moved to another file store, falls back to copy
			// and delete.
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			try {
				Files.walkFileTree(source, new CopyDir(source, target));
				// src is removed only after the whole walk finished without an exception.
				return remove(src);
			} catch (IOException e2) {
				logger.error("Cannot move " + src + " to " + dst + " : " + e2);
				return false;
			}
		}
	}

	/**
	 * Moves one file to the path dst, replacing it.
	 */
	public static boolean moveFile(File src, File dst) {
		// Same as move, so it also accepts folders.
		return move(src, dst);
	}

	/**
	 * Places src (a file or a folder tree) by hard links: into the folder dest, or, when
	 * destIsTarget is true, at the path dest itself. Existing folders are merged and existing
	 * files replaced; a file that cannot be linked is copied.
	 */
	public static boolean copyHardLink(File src, File dest, boolean destIsTarget) {
		File target = destIsTarget ? dest : new File(dest, src.getName());
		try {
			linkTree(src.toPath(), target.toPath());
			return true;
		} catch (IOException e) {
			logger.error("Cannot link " + src + " to " + target + " : " + e);
			return false;
		}
	}

	private static void linkTree(Path source, Path target) throws IOException {
		if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
			// createDirectories accepts an existing folder, which is how trees get merged.
			Files.createDirectories(target);
			File[] children = source.toFile().listFiles();
			// A null listing means the folder cannot be read; this fails instead of linking only
			// part of the tree.
			if (children == null)
				throw new IOException("Cannot list " + source);
			for (File child : children)
				linkTree(child.toPath(), target.resolve(child.getName()));
			return;
		}
		createParent(target);
		// createLink fails when the target exists, so the old file is deleted first. The placed
		// file then shares its content with src, so writing into one changes both.
		Files.deleteIfExists(target);
		if (Files.isSymbolicLink(source)) {
			// A symbolic link is recreated as a link, not hard-linked to its target.
			Files.copy(source, target, LinkOption.NOFOLLOW_LINKS);
			return;
		}
		try {
			Files.createLink(target, source);
		} catch (IOException | UnsupportedOperationException e) {
			Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	private static void createParent(Path path) throws IOException {
		// toAbsolutePath gives a bare file name a parent, the working folder.
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null)
			Files.createDirectories(parent);
	}

	public static void deleteIfExists(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Deletes the link itself, never its target.
	 */
	public static void deleteSymbolicLink(File link) throws IOException {
		Files.deleteIfExists(link.toPath());
	}

	/**
	 * Opens a classpath resource ("/res/..."); null when it does not exist.
	 */
	public static InputStream getResourceAsStream(String resourcePath) {
		// The leading "/" makes the lookup start at the classpath root, not at this class's
		// package.
		if (!resourcePath.startsWith("/"))
			resourcePath = "/" + resourcePath;
		return PathUtil.class.getResourceAsStream(resourcePath);
	}

	/**
	 * Writes the stream to the file, replacing it and creating its parent folders.
	 */
	public static void writeFileFromInputStream(InputStream in, File out) throws IOException {
		if (in == null)
			throw new IOException("No input to write to " + out);
		createParent(out.toPath());
		Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a classpath resource to a new temporary file, deleted when the program exits.
	 */
	public static File getTempFileFromResource(String resourcePath, String prefix, String suffix) throws IOException {
		File temp = File.createTempFile(prefix, suffix);
		// Registered before writing, so the file is also marked when the copy fails.
		temp.deleteOnExit();
		try (InputStream in = getResourceAsStream(resourcePath)) {
			if (in == null)
				throw new IOException("Resource not found: " + resourcePath);
			writeFileFromInputStream(in, temp);
		} catch (IOException e) {
			// The half-written temp file is removed before rethrowing.
			remove(temp);
			throw e;
		}
		return temp;
	}

	/**
	 * The folder where temporary files are created.
	 */
	public static String getTempFileParent() throws IOException {
		String tempDir = System.getProperty("java.io.tmpdir");
		if (tempDir == null || !new File(tempDir).isDirectory())
			throw new IOException("No temporary folder: " + tempDir);
		return tempDir;
	}

	/**
	 * Whole UTF-8 text of the file; never null. Without keepLineBreaks the lines are joined
	 * without line breaks.
	 */
	public static String readAllTextFromFile(String path, boolean keepLineBreaks) throws UMException {
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			// Removes both "\n" and "\r\n"; a lone "\r" is kept.
			return keepLineBreaks ? text : text.replaceAll("\r?\n", "");
		} catch (IOException e) {
			throw new UMException(ErrorCode.CANNOT_READ_FILE, path, e);
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file and creating its parent folders.
	 */
	public static void writeAllTextToFile(String path, String text) throws UMException {
		try {
			Path target = new File(path).toPath();
			createParent(target);
			Files.write(target, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UMException(ErrorCode.CANNOT_WRITE_FILE, path, e);
		}
	}

	/**
	 * True when the SDK installed path holds a non-ASCII character.
	 */
	public static boolean isInstalledMBCSPath(ContentProvider contentProvider) {
		String installedPath = contentProvider.getSDKInfo().getInstalledPath();
		for (int i = 0; i < installedPath.length(); i++) {
			// Any char above 127 is non-ASCII; surrogate halves count too.
			if (installedPath.charAt(i) > 127)
				return true;
		}
		return false;
	}
}
