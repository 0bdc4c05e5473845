/*
 * Writes metaData.xml files by hand, one schema kind each, and reads them back through
 * TestData.read. It checks the parsed fields, matching by area and period, the event data types a
 * data set belongs to, and that an unrecognised schema gives null.
 */
package nl.ixvodex.archive.util.metadata;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveMetaDataReaderTest {

	/**
	 * The root element is the schema name without .xsd, and schemaLocation ends in that schema
	 * file, which is where TestData.read takes the schema name from.
	 */
	private static File write(File dir, String schema, String content) throws Exception {
		File file = new File(dir, "metaData.xml");
		String root = schema.replace(".xsd", "");
		Files.writeString(file.toPath(), "<" + root + " xmlns=\"http://www.ixvodex.nl/fews/archive\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.ixvodex.nl/fews/archive ../" + schema + "\">" + content + "</" + root + ">");
		return file;
	}

	@Test
	void readsConfigMetaData(@TempDir File dir) throws Exception {
		// This date and time in UTC equal TestData.T, so the creation time reads back as T.
		File file = write(dir, "configMetaData.xsd", "<areaId>north</areaId><creationTime date=\"2020-09-13\" time=\"12:26:40\"/>"
				+ "<relativeFilePath>config.zip</relativeFilePath>");

		ConfigMetaData read = (ConfigMetaData) TestData.read(file);
		assertEquals(Set.of("north"), read.getAreaIds());
		assertEquals(List.of(new Box<>("config.zip", "config")), read.getDataFiles());
		assertEquals(T, read.getDataSetCreationTime());
		// An hour either side of the creation time matches for north only.
		assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
		assertFalse(read.isPartOf("south", new Period(T - HOUR, T + HOUR)));
		assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.CONFIGURATION)));
		assertFalse(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.PRODUCTS)));
	}

	@Test
	void readsEditedDataMetaData(@TempDir File dir) throws Exception {
		File file = write(dir, "editedDataMetaData.xsd", "<userId>user1</userId><areaId>north</areaId>"
				+ "<relativeFilePath>edits.xml</relativeFilePath><startTime date=\"2020-09-13\" time=\"10:26:40\"/>"
				+ "<endTime date=\"2020-09-13\" time=\"11:26:40\"/><creationTime date=\"2020-09-13\" time=\"12:26:40\"/>"
				+ "<editedFile>H.obs</editedFile>");

		MetaData read = TestData.read(file);
		assertEquals(T, read.getDataSetCreationTime());
		// The data covers T minus 2 hours to T minus 1 hour. A period starting exactly at that end
		// matches; starting 1 ms later misses, and ending 1 ms before the start misses, so both
		// ends count as inside.
		assertTrue(read.isPartOf("north", new Period(T - HOUR, T)));
		assertFalse(read.isPartOf("south", new Period(T - HOUR, T)));
		assertFalse(read.isPartOf("north", new Period(T - HOUR + 1, T)));
		assertFalse(read.isPartOf("north", new Period(T - 3 * HOUR, T - 2 * HOUR - 1)));
	}

	@Test
	void unknownSchemaGivesNull(@TempDir File dir) throws Exception {
		// An unrecognised schema gives null rather than an exception.
		assertNull(TestData.read(write(dir, "wtiMetaData.xsd", "")));
	}
}
