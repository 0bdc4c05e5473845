/*
 * Runs HistoricalEventsExporter in a child JVM against a HarvestedArchive. Each event is exported
 * as its xml file; events that are active and whose type is marked historical also get the
 * observed data sets found for them. Event types come from EventTypes.xml in the configuration
 * folder. The config points the exporter at the harvested catalogue, the file server, the events
 * folder and the export folder.
 */
package nl.ixvodex.archive.server.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.ixvodex.archive.csw.client.HarvestedArchive;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoricalEventsExporterTest {
	@TempDir
	File dir;

	private void event(String id, String type, boolean active) throws Exception {
		// Every event lies in area north and spans the same one-day window, so only type and
		// active state vary between them.
		Event event = new Event(new File(dir, "events/north/" + id + ".xml"), id, "north", type, id, null,
				Instant.parse("2020-05-04T12:00:00Z").toEpochMilli(), Instant.parse("2020-05-05T12:00:00Z").toEpochMilli());
		if (!active) event.deactivate();
		EventWriter.write(event);
	}

	private List<String> exported() throws Exception {
		Path export = new File(dir, "export").toPath();
		try (Stream<Path> files = Files.walk(export)) {
			return files.filter(Files::isRegularFile).map(file -> export.relativize(file).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void exportsTheHistoricalEventsAndTheObservedFilesOfTheActiveOnes() throws Exception {
		try (HarvestedArchive archive = new HarvestedArchive(dir)) {
			event("flood", "storm", true);
			event("past", "storm", false);
			event("drill", "exercise", true);
			// A type missing from EventTypes.xml, like the non-historical exercise type, yields no
			// exported files at all.
			event("unknown", "notConfigured", true);
			HarvestedArchive.write(new File(dir, "config/EventTypes.xml"), "<eventTypes xmlns=\"http://www.ixvodex.nl/fews/archive\">"
					+ "<eventType><id>storm</id><historicalEvent>true</historicalEvent></eventType>"
					+ "<eventType><id>exercise</id><historicalEvent>false</historicalEvent></eventType></eventTypes>");
			// The export folder must exist before the run.
			new File(dir, "export").mkdirs();
			File config = HarvestedArchive.write(new File(dir, "config.xml"), "<archiveServer xmlns=\"http://www.ixvodex.nl/fews/archive\"><catalogue><geonetwork>"
					+ "<baseUrl>" + archive.catalogue.getBaseUrl() + "</baseUrl><userAndPassword>" + HarvestedArchive.USER + ':' + HarvestedArchive.PASSWORD
					+ "</userAndPassword></geonetwork></catalogue><dataSource><baseUrlFileServer>" + archive.fileServer.getBaseUrl() + "</baseUrlFileServer>"
					+ "</dataSource><events><eventsFolder>" + new File(dir, "events") + "</eventsFolder><exportFolderHistoricalEvent>" + new File(dir, "export")
					+ "</exportFolderHistoricalEvent></events><configuration><configurationFolder>" + new File(dir, "config") + "</configurationFolder></configuration></archiveServer>");

			String result = HarvestedArchive.run(HistoricalEventsExporter.class, config);

			assertTrue(result.startsWith("exit 0"), result);
			// Only o1 and o2 are exported for flood: o3 is in area south, o4's period misses the
			// event window, and the forecast, simulation, rating-curve and notes sets are not
			// observed data. The inactive past event gets only its xml file.
			assertEquals(List.of("flood.xml", "flood/o1/metaData.xml", "flood/o1/o1.nc", "flood/o2/metaData.xml", "flood/o2/o2.nc", "past.xml"), exported());
			// The exported metaData.xml must equal the archived one byte for byte.
			assertEquals(Files.readString(new File(archive.archive, "o1/metaData.xml").toPath()), Files.readString(new File(dir, "export/flood/o1/metaData.xml").toPath()));
		}
	}

	@Test
	void missingConfigFileGivesItsMessage() throws Exception {
		String result = HarvestedArchive.run(HistoricalEventsExporter.class, new File(dir, "missing.xml"));

		// Only the message is checked here, not the exit code.
		assertTrue(result.contains("Config file not found"), result);
	}
}
