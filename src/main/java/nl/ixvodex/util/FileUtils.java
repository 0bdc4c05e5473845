/*
 * Helpers for files and directories.
 */
package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtils
{
	private FileUtils() { }

	public static InputStream newInputStream(final File file) throws IOException {
		return new FileInputStream(file);
	}

	public static InputStream newBufferedInputStream(final File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	public static OutputStream newOutputStream(final File file) throws IOException {
		return new FileOutputStream(file);
	}

	/**
	 * Buffered writer on a new (or truncated) file.
	 */
	public static Writer newLineWriter(final File file, final Charset charset) throws IOException {
		return Files.newBufferedWriter(file.toPath(), charset);
	}

	/**
	 * Copies one file to the target file, replacing it.
	 */
	public static void copy(final File src, final File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves a file or a directory tree. When a rename is not possible (other file store, or dst is a
	 * non-empty directory) the tree is copied into dst and src is deleted.
	 */
	public static void move(final File src, final File dst, final CopyOption... options) throws IOException {
		try {
			Files.move(src.toPath(), dst.toPath(), options);
		} catch(final DirectoryNotEmptyException e) {
			final Path source = src.toPath();
			final Path target = dst.toPath();
			final List<Path> paths;
			try(final Stream<Path> stream = Files.walk(source)) {
				paths = stream.collect(Collectors.toList());
			}
			for(final Path path : paths) {
				final Path copy = target.resolve(source.relativize(path).toString());
				if(Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			delete(src);
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it. Nothing happens when it does not exist.
	 */
	public static void delete(final File file) throws IOException {
		if(!file.exists()) return;
		final List<Path> paths;
		try(final Stream<Path> stream = Files.walk(file.toPath())) {
			paths = stream.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for(final Path path : paths) Files.delete(path);
	}

	public static void delete(final File[] files) throws IOException {
		for(final File file : files) delete(file);
	}

	/**
	 * Extension of the last path segment without the dot, or "" when there is none.
	 */
	public static String getFileExt(final File file) {
		return getFileExt(file.getName());
	}

	public static String getFileExt(final String path) {
		final String name = getName(path);
		final int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	public static String getNameWithoutExt(final File file) {
		return getNameWithoutExt(file.getName());
	}

	/**
	 * Last path segment (after the last / or \) without its extension.
	 */
	public static String getNameWithoutExt(final String path) {
		final String name = getName(path);
		final int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	private static String getName(final String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	public static void writeBytes(final File file, final InputStream inputStream) throws IOException {
		Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeText(final File file, final String text) throws IOException {
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
	}

	public static String readText(final File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	public static ConfigFile toConfigFile(final File file) {
		return new ConfigFile(file);
	}
}
