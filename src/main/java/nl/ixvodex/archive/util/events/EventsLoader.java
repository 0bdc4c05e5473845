/*
 * Loads the events below an events folder: one subfolder per area, one XML file per event in it:
 * <event><id/><name/>[<description/>][<message/>]<areaId/><eventTypeId/><startTime/><endTime/> (xs:dateTime)
 * <active/><changedOrNew/> (true|false) <attachment/>*</event>
 */
package nl.ixvodex.archive.util.events;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EventsLoader {

	private static final Logger log = LogManager.getLogger();

	private Set<Event> events = new HashSet<>();

	/**
	 * Replaces the loaded events by those below the folder; a file that cannot be read is logged and skipped.
	 * The two flags (true only for an import batch / as the callers pass them) do not change what is loaded.
	 */
	public void loadEvents(File folder, boolean importBatch, boolean includeAll) throws IOException {
		Set<Event> loaded = new HashSet<>();
		File[] areaFolders = folder.listFiles(File::isDirectory);
		if (areaFolders != null) {
			for (File areaFolder : areaFolders) {
				File[] files = areaFolder.listFiles((dir, name) -> name.endsWith(".xml"));
				if (files == null) continue;
				for (File file : files) {
					try {
						loaded.add(read(file));
					} catch (IOException | RuntimeException e) {
						log.error("Event file " + file + " cannot be read: " + e.getMessage());
					}
				}
			}
		}
		events = loaded;
	}

	public Set<Event> getEvents() {
		return events;
	}

	private static Event read(File file) throws IOException {
		Map<String, String> values = new HashMap<>();
		List<String> attachments = new ArrayList<>();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			reader.nextTag();
			while (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
				String name = reader.getLocalName();
				String text = reader.getElementText();
				if (name.equals("attachment")) attachments.add(text); else values.put(name, text);
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
		Event event = new Event(file, values.get("id"), values.get("areaId"), values.get("eventTypeId"), values.get("name"),
				values.get("description"), Instant.parse(values.get("startTime")).toEpochMilli(), Instant.parse(values.get("endTime")).toEpochMilli());
		if (event.getId() == null) throw new IOException("No id");
		event.message = values.get("message");
		event.active = Boolean.parseBoolean(values.get("active"));
		event.changedOrNew = Boolean.parseBoolean(values.get("changedOrNew"));
		event.attachments = attachments.toArray(new String[0]);
		return event;
	}
}
