/*
 * A file visitor that rebuilds a directory tree: each directory and file found under source is
 * recreated at the same relative place under target.
 */
package org.ixvanix.packagemanager.ui.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies the tree under source to target for Files.walkFileTree, keeping file attributes
 * (executable bits included), copying symbolic links as links and replacing existing files.
 */
public class CopyDir extends SimpleFileVisitor<Path> {
	private final Path source;
	private final Path target;

	public CopyDir(Path source, Path target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// The relative path is turned into a String before resolve, so source and target may be on
		// different file-system providers.
		Path targetDir = target.resolve(source.relativize(dir).toString());
		// An existing target folder is kept as it is; its files are still copied one by one by
		// visitFile.
		if (!Files.isDirectory(targetDir))
			Files.copy(dir, targetDir, StandardCopyOption.COPY_ATTRIBUTES);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// NOFOLLOW_LINKS copies a symbolic link as a link, and REPLACE_EXISTING overwrites files
		// already in target.
		Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES,
				StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
		return FileVisitResult.CONTINUE;
	}
}
