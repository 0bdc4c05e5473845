/*
 * Wraps an output stream so that every byte written also goes to an optional timestamped
 * _request.xml file and into an in-memory buffer, which is logged at debug level on close. Only
 * the single-byte write is overridden. OutputStream's bulk writes call it once per byte, so all
 * output passes through.
 */
package nl.ixvodex.archive.csw.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.ixvodex.util.FileUtils;

import org.apache.log4j.Logger;

public class OutputStreamDecorator extends OutputStream {
// ------------------------------------------------------------------------
// CONSTANTS
// ------------------------------------------------------------------------

	private static final Logger log                = Logger.getLogger(OutputStreamDecorator.class);
	/**
	 * Used by the fileName field, which is computed when an instance is created, before the
	 * constructor body runs, so the name is ready when the debug file is opened.
	 */
	private static final SimpleDateFormat debugFileNameFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");

// ------------------------------------------------------------------------
// INSTANCE FIELDS
// ------------------------------------------------------------------------
	private final String fileName = debugFileNameFormat.format(new Date(System.currentTimeMillis())) + "_request.xml";

	private OutputStream debugMessageOutputStream = null;
	private OutputStream outputStream = null;

	private StringWriter stringWriter = new StringWriter(100);


// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------


	public OutputStreamDecorator(final OutputStream outputStream, final File debugMessageDirectory) throws IOException {
		// With no directory there is no debug file, only the buffer.
		if (debugMessageDirectory != null)
			debugMessageOutputStream = FileUtils.newOutputStream(new File(debugMessageDirectory, fileName));
		this.outputStream = outputStream;
	}

	@Override
	public void write(int b) throws IOException {

		// Each byte goes to the debug file first, then to the real stream, then to the buffer; an
		// exception from the debug file propagates before the real stream receives the byte.
		if (debugMessageOutputStream != null)
			debugMessageOutputStream.write(b);
		this.outputStream.write(b);
		stringWriter.write(b);
	}

	@Override
	public void close() throws IOException {
		// Closes the real stream, then the debug file, then logs the captured request text.
		outputStream.close();
		if (debugMessageOutputStream != null)
			debugMessageOutputStream.close();

		if (log.isDebugEnabled())
			log.debug(stringWriter.toString());

	}
}
