/*
 * Wraps an input stream so that every byte read is also copied to an optional timestamped
 * _response.xml file and into an in-memory buffer, which is logged at debug level on close. Only
 * the single-byte read is overridden. InputStream's bulk reads call it once per byte, so every
 * read passes through the copy.
 */
package nl.ixvodex.archive.csw.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.ixvodex.util.FileUtils;

import org.apache.log4j.Logger;

public class InputStreamDecorator extends InputStream {
// ------------------------------------------------------------------------
// CONSTANTS
// ------------------------------------------------------------------------

	private static final Logger log                = Logger.getLogger(InputStreamDecorator.class);
	/**
	 * Builds the debug file name from the current time, down to the millisecond.
	 */
	private static final SimpleDateFormat debugFileNameFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");

// ------------------------------------------------------------------------
// INSTANCE FIELDS
// ------------------------------------------------------------------------
	private final InputStream inputStream;

	private OutputStream debugOutputStream = null;
	private StringWriter stringWriter = new StringWriter();


// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------


	public InputStreamDecorator(final InputStream inputStream, final File debugMessageDirectory) throws IOException {
		this.inputStream = inputStream;
		if (debugMessageDirectory != null) {
			// The file is created only when a directory is given; otherwise bytes go to the buffer
			// alone.
			final String fileName = debugFileNameFormat.format(new Date(System.currentTimeMillis())) + "_response.xml";
			debugOutputStream = FileUtils.newOutputStream(new File(debugMessageDirectory, fileName));
		}

	}

	@Override
	public int read() throws IOException {

		final int read = inputStream.read();
		// End of stream is passed on without copying anything.
		if (read == -1)
			return read;

		if (debugOutputStream != null)
			debugOutputStream.write(read);
		// Each byte is appended as one char. The buffer holds the whole response whether or not
		// debug logging is on.
		stringWriter.write(read);
		return read;

	}

	@Override
	public void close() throws IOException {
		// Closes the source first, then the debug file, and logs only after both are closed.
		inputStream.close();
		if (debugOutputStream != null)
			debugOutputStream.close();

		if (log.isDebugEnabled())
			log.debug(stringWriter.toString());
	}
}
