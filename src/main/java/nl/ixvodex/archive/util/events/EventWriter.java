/*
 * Writes an event to its file (see EventsLoader for the format).
 */
package nl.ixvodex.archive.util.events;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Serializes one Event as a UTF-8 XML document with an event root holding one child element per
 * non-null field, then one attachment element per attachment path. Each child goes through
 * writeElement, which indents it and skips nulls; ArchiveUtil calls write after clearing the
 * changed flag to store sent events.
 */
public final class EventWriter {

	private EventWriter() {}

	public static void write(Event event) throws IOException {
		// The parent folder is created first for a new area; newOutputStream then truncates any
		// existing file.
		Files.createDirectories(event.getFile().getParentFile().toPath());
		try (OutputStream out = Files.newOutputStream(event.getFile().toPath())) {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("event");
			writeElement(writer, "id", event.getId());
			writeElement(writer, "name", event.getName());
			writeElement(writer, "description", event.getDescription());
			writeElement(writer, "message", event.message);
			writeElement(writer, "areaId", event.getAreaId());
			writeElement(writer, "eventTypeId", event.getArchiveEventTypeId());
			// Times are written as ISO-8601 UTC instants; for example, 0 becomes
			// 1970-01-01T00:00:00Z.
			writeElement(writer, "startTime", Instant.ofEpochMilli(event.getStartTime()).toString());
			writeElement(writer, "endTime", Instant.ofEpochMilli(event.getEndTime()).toString());
			writeElement(writer, "active", String.valueOf(event.isActive()));
			writeElement(writer, "changedOrNew", String.valueOf(event.isChangedOrNewEvent()));
			for (String attachment : event.getAttachments()) {
				writeElement(writer, "attachment", attachment);
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			// This flushes the writer, while the try block closes the stream.
			writer.close();
		} catch (XMLStreamException e) {
			throw new IOException("Cannot write event file " + event.getFile(), e);
		}
	}

	private static void writeElement(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
		// A null value, such as an unset message, writes no element at all.
		if (value == null) return;
		// The newline and tab put each child on its own indented line.
		writer.writeCharacters("\n\t");
		writer.writeStartElement(name);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}
}
