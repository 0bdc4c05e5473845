/*
 * Tests EventsImporter.importEvents, which takes the newest batch folder below import and merges
 * its events into the per-area folders under events. The tests check event files, attachments,
 * backups and the per-area zip. Event files are created with write and read back with
 * EventsLoader, so the assertions see what a later load would see.
 */
package nl.ixvodex.archive.server.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;
import nl.ixvodex.archive.util.events.EventsLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsImporterTest {

	@TempDir
	File folder;

	/** Writes an event into <root>/<area>/ with attachment files whose content is the event name. */
	static void write(File root, String id, String area, String name, String[] listed, String... files) throws IOException {
		// Every event has type flood and runs from 0 to 86_400_000 ms, one day. Its file lies at
		// root/area/id.xml.
		Event event = new Event(new File(root, area + "/" + id + ".xml"), id, area, "flood", name, null, 0L, 86_400_000L);
		// The listed names are paths relative to the area folder, such as "e1/a.txt". The files in
		// the varargs are written into the attachment directory, each holding the event name so
		// tests can tell which batch a file came from.
		event.updateEvent(name, null, 0L, 86_400_000L, null, listed, null);
		for (String file : files) {
			// The attachment directory is created only when there are files to write, so an event
			// without files leaves no folder.
			Files.createDirectories(event.getAttachmentDirectory().toPath());
			Files.writeString(new File(event.getAttachmentDirectory(), file).toPath(), name);
		}
		EventWriter.write(event);
	}

	Map<String, Event> load(File eventsFolder) throws IOException {
		EventsLoader loader = new EventsLoader();
		loader.loadEvents(eventsFolder, false, false);
		return loader.getEvents().stream().collect(Collectors.toMap(Event::getId, Function.identity()));
	}

	String read(String path) throws IOException {
		return Files.readString(new File(folder, path).toPath());
	}

	@Test
	void importsTheNewestBatchIntoTheAreaFolders() throws Exception {
		write(new File(folder, "events"), "e1", "A", "Old", new String[]{"e1/a.txt", "e1/b.txt"}, "a.txt", "b.txt");
		File older = new File(folder, "import/older");
		write(older, "e1", "A", "Older", new String[]{"e1/a.txt"});
		// The older batch is dated a minute back, so only import/batch counts as the newest. The
		// older batch must still exist after the import, while the imported batch is removed.
		older.setLastModified(System.currentTimeMillis() - 60_000);
		File batch = new File(folder, "import/batch");
		write(batch, "e1", "A", "Changed", new String[]{"e1/a.txt"}, "a.txt");
		write(batch, "e2", "B", "New", new String[]{"e2/c.txt"}, "c.txt");
		// The empty listed name must not survive the import; e3 ends up with only its summary
		// file.
		write(batch, "e3", "A", "Named", new String[]{"e3/e3-summary.txt", ""}, "e3-summary.txt");

		new EventsImporter().importEvents(new File(folder, "events"), new File(folder, "import"), new File(folder, "backup"));

		Map<String, Event> events = load(new File(folder, "events"));
		assertEquals("Changed", events.get("e1").getName());
		// The imported event is loaded without its changed-or-new flag set.
		assertFalse(events.get("e1").isChangedOrNewEvent());
		assertArrayEquals(new String[]{"e1/a.txt"}, events.get("e1").getAttachments());
		assertEquals("Changed", read("events/A/e1/a.txt"));
		// b.txt is no longer listed in the new version of e1, so the import must delete it from
		// the area folder.
		assertFalse(new File(folder, "events/A/e1/b.txt").exists());
		assertArrayEquals(new String[]{"e2/c.txt"}, events.get("e2").getAttachments());
		assertEquals("New", read("events/B/e2/c.txt"));
		assertArrayEquals(new String[]{"e3/e3-summary.txt"}, events.get("e3").getAttachments());
		// The imported batch is backed up under backup/<batch name>, keeping its area layout.
		assertTrue(new File(folder, "backup/batch/B/e2.xml").exists());
		assertTrue(older.exists());
		assertFalse(batch.exists());
		try (ZipFile zip = new ZipFile(new File(folder, "events/B.zip"))) {
			// B.zip holds area B's event file and its attachment, with paths relative to the area
			// folder.
			assertEquals(Arrays.asList("e2.xml", "e2/c.txt"), zip.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()));
		}
	}

	@Test
	void anEventMovedToAnotherAreaKeepsItsAttachments() throws Exception {
		// The batch lists n.txt but does not bring it. It must be carried over from the old area A
		// folder, while a.txt is replaced by the batch copy.
		write(new File(folder, "events"), "e1", "A", "Old", new String[]{"e1/a.txt", "e1/n.txt"}, "a.txt", "n.txt");
		write(new File(folder, "import/batch"), "e1", "B", "Moved", new String[]{"e1/a.txt", "e1/n.txt"}, "a.txt");

		new EventsImporter().importEvents(new File(folder, "events"), new File(folder, "import"), new File(folder, "backup"));

		Event event = load(new File(folder, "events")).get("e1");
		assertEquals(new File(folder, "events/B/e1.xml"), event.getFile());
		assertEquals(2, event.getAttachments().length);
		assertEquals("Moved", read("events/B/e1/a.txt"));
		assertEquals("Old", read("events/B/e1/n.txt"));
		assertFalse(new File(folder, "events/A/e1").exists());
	}
}
