/*
 * A configuration file, for messages and errors that name it.
 */
package nl.ixvodex.util;

import java.io.File;

public final class ConfigFile
{
	private final File file;

	ConfigFile(final File file) {
		this.file = file;
	}

	/**
	 * Formatted text (the text as is when there are no arguments) followed by the file path.
	 */
	public String message(final String format, final Object... args) {
		final String text = args.length == 0 ? format : String.format(format, args);
		return text + "\n" + file.getPath();
	}

	public Exception error(final String format, final Object... args) {
		return new Exception(message(format, args));
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
