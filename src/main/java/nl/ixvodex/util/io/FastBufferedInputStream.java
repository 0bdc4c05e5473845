/*
 * Buffered input stream on a file.
 */
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

public final class FastBufferedInputStream extends BufferedInputStream
{
	private FastBufferedInputStream(final InputStream in, final int bufferSize) {
		super(in, bufferSize);
	}

	/**
	 * The file and length (-1 when unknown) are not used.
	 */
	public static FastBufferedInputStream create(final InputStream in, final File file, final int bufferSize, final long length) {
		return new FastBufferedInputStream(in, bufferSize);
	}
}
