/*
 * Reads a fixed WTI metadata document once from a file and once from its text, checking title,
 * abstract, email, creation time, keywords and resource entries.
 */
package nl.ixvodex.archive.util.metadata.wti;

import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WtiMetaDataReaderTest {

	/**
	 * Two regions, one keyword and two resources, one with a relativePath and one with an absolute
	 * url.
	 */
	private static final String XML = "<wtiMetaData xmlns=\"http://www.ixvodex.nl/fews/archive\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.ixvodex.nl/fews/archive wtiMetaData.xsd\">"
			+ "<title>Wave model</title><abstract>Waves</abstract><email>a@b.example</email>"
			+ "<creationTime date=\"2020-09-13\" time=\"12:26:40\"/><region>rivers</region><region>coast</region>"
			+ "<keyword>waves</keyword>"
			+ "<resource><name>model</name><relativePath>models/wave.zip</relativePath></resource>"
			+ "<resource><name>site</name><url>https://site.example/wave</url></resource></wtiMetaData>";

	@Test
	void readsWtiFileAndText(@TempDir File dir) throws Exception {
		File file = new File(dir, "metaData.xml");
		Files.writeString(file.toPath(), XML);

		WtiMetaData read = WtiMetaDataReader.readMetaData(file, dir);
		assertEquals("Wave model", read.getTitle(0));
		assertEquals("Waves", read.getAbstract());
		assertEquals("a@b.example", read.getEmail());
		assertEquals(T, read.getDataSetCreationTime());
		// Regions are expected as a single regionId= entry joined by commas, ahead of the plain
		// keyword.
		assertArrayEquals(new String[]{"regionId=rivers,coast", "waves"}, read.getKeyWords(0));
		// Three entries for two resources: the resources are checked at indexes 1 and 2, leaving
		// index 0 for another entry.
		assertEquals(3, read.getDistributionInfoCount());
		assertEquals("model", read.getResourceDescription(1));
		assertEquals("models/wave.zip", read.getUrl(1));
		assertFalse(read.absoluteURL(1));
		assertEquals("https://site.example/wave", read.getUrl(2));
		assertTrue(read.absoluteURL(2));

		// Text overload with null as second argument, where the file variant is given the folder.
		assertEquals("Wave model", WtiMetaDataReader.readMetaData(XML, null).getTitle(0));
	}
}
