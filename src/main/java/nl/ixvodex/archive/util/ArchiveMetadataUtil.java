/*
 * Reads the schema name declared in an XML file and checks it against an expected name, logging an
 * error on a mismatch.
 */
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("UnusedDeclaration")
public final class ArchiveMetadataUtil {

	private static final Logger log = LogManager.getLogger();

	private ArchiveMetadataUtil() {}
	
	public static boolean verifySchema(final File file, final String expectedSchemaName) throws IOException {
		final String actualSchemaName = getSchemaName(file);
		// A mismatch is reported through the log and a false result rather than an exception; I/O
		// errors from reading still propagate.
		if(!TextUtils.equals(actualSchemaName, expectedSchemaName)) {
			log.error("File " + file + " does not have the expected schema name:" + actualSchemaName);
			return false;
		}
		return true;
	}

	public static boolean verifySchema(final String xml, final String expectedSchemaName) throws IOException {
		final String actualSchemaName = XmlUtils.getSchemaName(xml);
		if(!TextUtils.equals(actualSchemaName, expectedSchemaName)) {
			log.error("Xml does not have the expected schema name:" + actualSchemaName);
			return false;
		}
		return true;
	}

	public static String getSchemaName(final File file) throws IOException {
		// Try-with-resources closes the stream even when extracting the schema name fails.
		try(final FastBufferedInputStream in = FastBufferedInputStream.create(FileUtils.newInputStream(file), file, 1000, -1L)){
			return XmlUtils.getSchemaName(in);
		}
	}
	

}
