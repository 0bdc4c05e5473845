/*
 * Helpers for streams.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils
{
	private IOUtils() { }

	/**
	 * Reads the rest of the stream as UTF-8 text; name is used in error messages only.
	 */
	public static String readText(final InputStream inputStream, final String name) throws IOException {
		try {
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} catch(final IOException e) {
			throw new IOException("Can not read " + name + " " + ExceptionUtils.getMessage(e), e);
		}
	}
}
