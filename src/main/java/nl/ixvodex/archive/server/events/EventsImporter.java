/*
 * Imports a batch of event files dropped into an import folder into the event archive.
 * importEvents picks the newest subfolder, loads its events and the archive's existing ones, then
 * hands each new event to handleSingleNewEvent. That method replaces any event with the same id,
 * moves attachments if the area changed and writes the result under the event's area folder, after
 * updateAttachments has matched the attachment list to the files on disk. Afterwards the batch
 * folder is moved to a backup folder and each entry of the events folder is zipped. The two event
 * sets are instance fields refilled on each call.
 */
package nl.ixvodex.archive.server.events;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventsImporter {
    private static final Logger log = LogManager.getLogger();

    /**
     * Filled on each importEvents call and cleared at its start, so sets from a previous run never
     * survive into a run that returns early.
     */
    private Set<Event> newEvents = new HashSet<Event>();
    private Set<Event> existingEvents = new HashSet<Event>();

    /**
     * Linear scan by id; returns the first match in iteration order, or null when no existing
     * event has that id.
     */
    private static Event findEvent(String id, Set<Event> existingEvents) {
        for (Event existingEvent : existingEvents) {
            if (TextUtils.equals(id, existingEvent.getId()))
                return existingEvent;
        }
        return null;
    }

    /**
     * Returns without touching the archive when the import folder cannot be listed, is empty or
     * has no subdirectory.
     */
    public void importEvents(File eventFolder, File importFolder, File importedEventsZipFolder) throws Exception {
        newEvents.clear();
        existingEvents.clear();
        final File[] importChildren = importFolder.listFiles();
        if (importChildren == null || importChildren.length == 0) return;
        // Only one batch is processed per call; older subfolders stay in place and are picked up
        // by later calls.
        File newEventsFolder = findLatestFolder(importChildren);
        if (newEventsFolder == null) {
            log.info("Nothing to import found at " + importFolder);
            return;
        }
        log.info("Import folder detected, start importing events from folder: " + newEventsFolder);

        //Now load all existing and new in memory. Step 1: the import files
        EventsLoader loader = new EventsLoader();
        // The same loader is reused, so the new events are taken out before it loads the archive
        // folder.
        loader.loadEvents(newEventsFolder, true, true);
        newEvents = loader.getEvents();

        //Step 2: the existing events
        loader.loadEvents(eventFolder, false, false);
        existingEvents = loader.getEvents();

        log.info("Found " + newEvents.size() + " new events");
        //handle each new event
        try {
            // handleSingleNewEvent catches its own Exceptions, so one bad event does not stop the
            // rest; only other Throwables reach the catch below, which logs and abandons the
            // remaining events, except ThreadDeath and Interruption, which are rethrown to stop
            // the import.
            for (Event event : newEvents)
                handleSingleNewEvent(eventFolder, event, existingEvents);
        } catch (ThreadDeath | Interruption death){ throw death;
        } catch (Throwable e){
            log.error("Error while processing the events " + e);
        }

        //move the imported source dir to the backup location
        File importedEventsFolder = new File(importedEventsZipFolder, newEventsFolder.getName());
        // A name clash gets a numbered suffix instead of overwriting an earlier backup.
        if (importedEventsFolder.exists())
            importedEventsFolder = getUniqueFolder(importedEventsFolder);
        Files.createDirectories(importedEventsFolder.toPath());

        FileUtils.move(newEventsFolder, importedEventsFolder, StandardCopyOption.REPLACE_EXISTING);
        log.info("Files are backuped to folder" + importedEventsFolder);

        if (newEventsFolder.exists())
            log.error("The folder " + newEventsFolder + " still exists after processing of these events. Remove this folder manually");

        //zip all area folders
        File[] areaFolders = eventFolder.listFiles();
        if (areaFolders == null) return;
        for (File areaFolder : areaFolders)
            ArchiveUtil.zipAreaFolder(areaFolder);
    }

    /**
     * Tries name.1 up to name.99 and returns the first that does not exist, e.g. with batch and
     * batch.1 taken it returns batch.2; after 99 clashes it throws.
     */
    private static File getUniqueFolder(File importedEventsFolder) throws Exception {
        for (int i = 1; i < 100; i++) {
            File folder = new File(importedEventsFolder + "." + i);
            if (!folder.exists())
                return folder;
        }
        throw new Exception("Cannot create a unique folder");
    }

    /**
     * Returns the directory with the greatest lastModified; on ties the first one listed wins,
     * plain files are ignored, and null means no directory was found.
     */
    private static File findLatestFolder(File[] folders) {
        File latestFolder = null;
        for (File folder: folders) {
            if (folder.isDirectory() && (latestFolder == null || folder.lastModified() > latestFolder.lastModified()))
                latestFolder = folder;
        }
        return latestFolder;
    }

    /**
     * Public so a single event can be imported on its own; any Exception is logged with the event
     * name and the event is skipped, leaving in place whatever steps had already run.
     */
    public static void handleSingleNewEvent(File eventsFolder, Event newEvent, Set<Event> existingEvents) {
        try {
            Event existingEvent = findEvent(newEvent.getId(), existingEvents);
            if (existingEvent != null) {
                //remove old xml if exist
                log.info("existing file found for event with id:"+newEvent.getId() + " and name "+newEvent.getName());
                // The old XML is deleted first; the new version is written later under the same
                // file name, in the new event's area folder.
                Files.delete(existingEvent.getFile().toPath());
            }

            File areaFolder = new File(eventsFolder+File.separator+newEvent.getAreaId());
            Files.createDirectories(areaFolder.toPath());

            // Reusing the existing file name keeps an event's file name stable across updates;
            // only new ids take the name from the import file.
            File targetEventFile = new File(areaFolder,existingEvent!=null?existingEvent.getFile().getName():newEvent.getFile().getName());

            //move existing attachments to the right place
            if (existingEvent != null && !TextUtils.equals(newEvent.getAreaId(), existingEvent.getAreaId())){
                log.info("Event is "+newEvent.getId()+" is moved to another area!");
                File attachmentDirectory = existingEvent.getAttachmentDirectory();
                if (attachmentDirectory.exists()) {
                    Files.createDirectories(new File(areaFolder, newEvent.getId()).toPath());
                    FileUtils.move(attachmentDirectory, new File(areaFolder, newEvent.getId()), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            Event updatedEvent = newEvent.copyFromEvent(targetEventFile);
            log.info("Start writing updated event to file:"+updatedEvent.getFile().getAbsolutePath());
            // Must run before writing, so the written XML lists only attachment files that remain
            // on disk.
            updateAttachments(updatedEvent);
            log.info("Start writing updated event to file:"+updatedEvent.getFile().getAbsolutePath());
            // Cleared before writing, so the stored event is not flagged as changed or new.
            updatedEvent.setChangedOrNew(false);
            EventWriter.write(updatedEvent);
        } catch (Exception e) {
            log.error("An error occurred while processing event " + newEvent.getName(), e);
        }
    }

    /**
     * If there are existing atachments, update these (delete removed attachements) in existing events
     * @param event event whose attachments are updated
     * @throws IOException when deleting an attachment fails
     */
    private static void updateAttachments(Event event) throws IOException {
        // If the directory is missing, listFiles gives null and both loops are skipped, but
        // removeAttachments still runs, so the event ends with no attachments.
        File attachmentDirectory = event.getAttachmentDirectory();
        File[] attachmentFiles = attachmentDirectory.listFiles();
        //first delete the attachments that are not in the event any more
        if (attachmentFiles != null) {
            for (File file: attachmentFiles){
                // Only the file's name is used in the match: a file is kept when the event lists
                // id/name, e.g. id e7 and photo.jpg match "e7/photo.jpg"; any other file is
                // deleted.
                File relativeFile = ArchiveUtil.getRelativeFile(file, event.getFile().getParentFile());
                boolean found = false;
                String[] attachments = event.getAttachments();
                for (String attachment : attachments) {
                    if (TextUtils.equals(attachment, event.getId() + '/' + relativeFile.getName())) {
                        found = true;
                    }
                }
                if (!found){
                    log.info("Deleting attachment " + file);
                    Files.delete(file.toPath());
                }
            }
        }
        //then again all attachments to the new EventXML
        attachmentFiles = attachmentDirectory.listFiles();
        event.removeAttachments();
        if (attachmentFiles != null) {
            for (File file: attachmentFiles)
                event.addAttachment(file);
        }

    }
}
