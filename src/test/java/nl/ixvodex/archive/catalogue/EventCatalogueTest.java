/*
 * Tests EventCatalogue on event files in a temporary folder. One catalogue writes, a second one
 * loads the same folder and reads with filters, and changes made through the static update and
 * deactivate calls must show up after loadEvents. The helpers build events one day long, stored at
 * area/id.xml, and compare results as sets of ids.
 */
package nl.ixvodex.archive.catalogue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventCatalogueTest {

	/**
	 * Fixed epoch in milliseconds; DAY is 24 hours in milliseconds.
	 */
	static final long T0 = 1_700_000_000_000L;
	static final long DAY = 86_400_000L;
	/**
	 * MIN and MAX as period bounds let the time filter accept every event.
	 */
	static final long MIN = Long.MIN_VALUE;
	static final long MAX = Long.MAX_VALUE;

	@TempDir
	File folder;

	static Event event(File folder, String id, String area, String type, String name, String description, long start) {
		// The end time is start plus DAY, so an event starting at T0 ends at T0 + DAY.
		return new Event(new File(folder, area + "/" + id + ".xml"), id, area, type, name, description, start, start + DAY);
	}

	static Set<String> ids(Event[] events) {
		// Collects ids into a set, so the order of returned events does not matter.
		return Arrays.stream(events).map(Event::getId).collect(Collectors.toSet());
	}

	@Test
	void readEventsFiltersLoadedEvents() throws IOException {
		EventCatalogue writer = new EventCatalogue(folder);
		writer.addEvent(event(folder, "e1", "A", "flood", "River flood", "High water at the dike", T0));
		writer.addEvent(event(folder, "e2", "A", "storm", "Storm Anna", null, T0 + 10 * DAY));
		Event e3 = event(folder, "e3", "B", "flood", "Coastal flood", "Surge", T0);
		writer.addEvent(e3);
		// e3 is deactivated, its change flag cleared and the file written again, so the loaded
		// copy is inactive and unchanged.
		EventCatalogue.deactivate(e3);
		e3.setChangedOrNew(false);
		EventWriter.write(e3);

		EventCatalogue catalogue = new EventCatalogue(folder);
		catalogue.loadEvents();
		catalogue.setArchiveEventTypes(new ArchiveEventTypes(Map.of("flood", new ArchiveEventType("flood", "Flood", false),
				"storm", new ArchiveEventType("storm", "Storm", false))));
		// A separate ArchiveEventType instance with the storm id is used as the type filter.
		ArchiveEventType storm = new ArchiveEventType("storm", "Storm", false);
		// *flood matches River flood and Coastal flood; the last argument true keeps the inactive
		// e3.
		assertEquals(Set.of("e1", "e3"), ids(catalogue.readEvents("*flood", null, null, null, MIN, MAX, true)));
		// *dike* is matched against descriptions and hits only e1's High water at the dike.
		assertEquals(Set.of("e1"), ids(catalogue.readEvents(null, "*dike*", null, null, MIN, MAX, true)));
		assertEquals(Set.of("e1", "e2"), ids(catalogue.readEvents(null, null, "A", null, MIN, MAX, true)));
		assertEquals(Set.of("e2"), ids(catalogue.readEvents(null, null, null, storm, MIN, MAX, true)));
		// Only e2, from T0 + 10 DAY to T0 + 11 DAY, overlaps this window; e1 and e3 end at T0 +
		// DAY.
		assertEquals(Set.of("e2"), ids(catalogue.readEvents(null, null, null, null, T0 + 9 * DAY, T0 + 12 * DAY, true)));
		// false drops the inactive e3.
		assertEquals(Set.of("e1", "e2"), ids(catalogue.readEvents(null, null, null, null, MIN, MAX, false)));
	}

	@Test
	void changesAreWrittenAndSeenByANewLoad() throws IOException {
		// addEvent writes the file at once, so a fresh catalogue finds the event and still sees it
		// as changed.
		new EventCatalogue(folder).addEvent(event(folder, "e1", "A", "flood", "Flood", null, T0));
		EventCatalogue catalogue = new EventCatalogue(folder);
		catalogue.loadEvents();
		assertTrue(catalogue.isContainsChangedEvents());

		File report = new File(folder, "report.txt");
		Files.writeString(report.toPath(), "report");
		Event event = catalogue.readEvents(null, null, null, null, MIN, MAX, true)[0];
		// The update copies the report into the event's attachment folder and stores its path
		// relative to the area folder, e1/report.txt.
		EventCatalogue.updateEvent("Big flood", "message", T0, T0 + 2 * DAY, "Dike breach", null, new String[]{report.getPath()}, event);
		EventCatalogue.deactivate(event);

		// Reloading shows that both the update and the deactivation were written to disk.
		catalogue.loadEvents();
		Event loaded = catalogue.readEvents(null, null, null, null, MIN, MAX, true)[0];
		assertEquals("Big flood", loaded.getName());
		assertEquals("Dike breach", loaded.getDescription());
		assertEquals(T0 + 2 * DAY, loaded.getEndTime());
		assertFalse(loaded.isActive());
		assertArrayEquals(new String[]{"e1/report.txt"}, loaded.getAttachments());
		assertTrue(new File(folder, "A/e1/report.txt").isFile());

		// Clearing removes the whole area folder but not the report outside it, and afterwards no
		// changed events remain.
		catalogue.clearDownloadedEvents();
		assertFalse(new File(folder, "A").exists());
		assertTrue(report.exists());
		assertFalse(catalogue.isContainsChangedEvents());
	}
}
