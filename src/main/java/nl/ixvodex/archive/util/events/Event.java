/*
 * One event of the event store: an XML file in the folder of its area (<eventsFolder>/<areaId>/<file>), with its
 * attachments in the folder <eventId> beside it. Attachment paths are relative to the area folder: <eventId>/<name>.
 */
package nl.ixvodex.archive.util.events;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import nl.ixvodex.util.Period;

public final class Event {

	private final File file;
	private final String id;
	private final String areaId;
	private final String archiveEventTypeId;
	String name;
	String description;
	String message = null;
	long startTime;
	long endTime;
	boolean active = true;
	boolean changedOrNew = true;
	String[] attachments = new String[0];

	/**
	 * A new event (active and not yet uploaded).
	 */
	public Event(File file, String id, String areaId, String archiveEventTypeId, String name, String description, long startTime, long endTime) {
		this.file = file;
		this.id = id;
		this.areaId = areaId;
		this.archiveEventTypeId = archiveEventTypeId;
		this.name = name;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getArchiveEventTypeId() {
		return archiveEventTypeId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Period getPeriod() {
		return new Period(startTime, endTime);
	}

	public File getFile() {
		return file;
	}

	public String[] getAttachments() {
		return attachments;
	}

	public File getAttachmentDirectory() {
		return new File(file.getParentFile(), id);
	}

	public void addAttachment(File attachment) {
		String path = id + '/' + attachment.getName();
		if (Arrays.asList(attachments).contains(path)) return;
		attachments = Arrays.copyOf(attachments, attachments.length + 1);
		attachments[attachments.length - 1] = path;
	}

	public void removeAttachments() {
		attachments = new String[0];
	}

	/**
	 * Copy of this event bound to another event file; the attachment files are copied along.
	 */
	public Event copyFromEvent(File targetEventFile) throws IOException {
		Event copy = new Event(targetEventFile, id, areaId, archiveEventTypeId, name, description, startTime, endTime);
		copy.message = message;
		copy.active = active;
		copy.changedOrNew = changedOrNew;
		copy.attachments = attachments.clone();
		for (String attachment : attachments) {
			File source = new File(file.getParentFile(), attachment);
			if (!source.isFile()) continue;
			File target = new File(targetEventFile.getParentFile(), attachment);
			Files.createDirectories(target.getParentFile().toPath());
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy;
	}

	public void setChangedOrNew(boolean changedOrNew) {
		this.changedOrNew = changedOrNew;
	}

	public boolean isChangedOrNewEvent() {
		return changedOrNew;
	}

	public boolean isActive() {
		return active;
	}

	public void deactivate() {
		active = false;
		changedOrNew = true;
	}

	/**
	 * @param attachments    the attachments (paths relative to the area folder) to keep, null for none
	 * @param addAttachments files to copy into the attachment folder and add, may be null
	 */
	public void updateEvent(String name, String message, long startTime, long endTime, String description,
							String[] attachments, String[] addAttachments) throws IOException {
		this.name = name;
		this.message = message;
		this.startTime = startTime;
		this.endTime = endTime;
		this.description = description;
		this.attachments = attachments == null ? new String[0] : attachments.clone();
		if (addAttachments != null) {
			for (String path : addAttachments) {
				File target = new File(getAttachmentDirectory(), new File(path).getName());
				Files.createDirectories(target.getParentFile().toPath());
				Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				addAttachment(target);
			}
		}
		changedOrNew = true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Event && id.equals(((Event) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + " (" + name + ", area " + areaId + ')';
	}
}
