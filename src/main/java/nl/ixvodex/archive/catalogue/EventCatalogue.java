/*
 * Keeps an in-memory set of events read from a work folder and supports filtering, local edits and
 * exchange with a remote server. loadEvents replaces the set from disk through one reused
 * EventsLoader. addEvent, updateEvent and deactivate each persist one event through EventWriter.
 * downloadEventsFromServer empties an area subfolder before fetching into it, and uploadEvents and
 * clearDownloadedEvents reload the set afterwards so memory matches the folder. readEvents filters
 * only the current set, and it can match event types only after setArchiveEventTypes has been
 * called.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.fews.common.http.HttpHeadersProvider;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.WildcardPattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventCatalogue {

    private static final Logger log = LogManager.getLogger();
    /**
     * Shared zero-length result returned by readEvents whenever nothing can be matched; being
     * empty, it has no elements a caller could change.
     */
    public static final Event[] NO_EVENTS = new Event[0];
    /**
     * Starts as an empty set so addEvent and readEvents work before any loadEvents call; each load
     * then swaps in the loader's set wholesale.
     */
    private Set<Event> events = new HashSet<>();
    private final File workFolder;
    /**
     * Stays null until setArchiveEventTypes is called; until then readEvents looks up no types, so
     * any non-null eventType filter excludes every event.
     */
    private ArchiveEventTypes archiveEventTypes = null;
    private EventsLoader eventsLoader = null;

    public File getEventsFolder() {
        return workFolder;
    }

    public EventCatalogue(File eventsFolder) {
        workFolder = eventsFolder;
    }

    /**
     * Creates the loader once and reuses it on later reloads; each call replaces the whole event
     * set rather than merging into it.
     */
    public void loadEvents() throws IOException {
        if (eventsLoader == null) {
            eventsLoader = new EventsLoader();
        }
        eventsLoader.loadEvents(workFolder, false, true);
        events = eventsLoader.getEvents();
    }

    /**
     * Handles only events with at least one attachment, fetching the event's own file first and
     * then each attachment into attachmentFolder/areaId. Each failed download is logged and
     * skipped, so one bad file does not stop the rest.
     */
    public void downloadAttachment(Event[] events, String baseUrl, File attachmentFolder, HttpHeadersProvider provider) {
        for (Event event : events) {
            if (event.getAttachments() != null && event.getAttachments().length != 0) {
                File eventFolder = new File(attachmentFolder + File.separator
                        + event.getAreaId());
                try {
                    // Only spaces are rewritten before the URL is built, e.g. area "A 1" with file
                    // e.xml gives baseUrl/attachment?areaId=A%201&eventFile=e.xml.
                    String fileUrlString = TextUtils.replaceAll(baseUrl + "/attachment?areaId=" + event.getAreaId() + "&" +
                            "eventFile=" + event.getFile().getName(), " ", "%20");
                    URL url = new URL(fileUrlString);
                    // The area folder must exist before downloadFile writes into it.
                    eventFolder.mkdirs();
                    ArchiveUtil.downloadFile(url, new File(eventFolder,
                            event.getFile().getName()), provider);
                } catch (MalformedURLException e) {
                    log.error("Malformed url, file will not be downloaded", e);
                } catch (Exception e) {
                    log.error("Error detected when trying to download event file"
                            + event.getName(), e);
                }

                for (String attachment : event.getAttachments()) {
                    try {
                        // Backslashes become slashes only in the URL; the local path below keeps
                        // the attachment name as given.
                        String attachmentPath = attachment.replace('\\', '/');
                        String attachmentUrlString = TextUtils.replaceAll(baseUrl + "/attachment?areaId=" + event.getAreaId() + "&" + "attachment=" + attachmentPath, " ", "%20");
                        URL url = new URL(attachmentUrlString);
                        File file = new File(eventFolder, attachment);
                        // A name such as ../x canonicalises to a path outside eventFolder; such
                        // attachments are logged and skipped instead of written.
                        if (!isInsideFolder(eventFolder, file)) {
                            log.error("Attachment " + attachment + " is not located in folder " + eventFolder + ", file will not be downloaded");
                            continue;
                        }
                        // An attachment name may contain subfolders, so its own parent is created
                        // rather than just eventFolder.
                        file.getParentFile().mkdirs();
                        ArchiveUtil.downloadFile(url, file, provider);
                    } catch (MalformedURLException e) {
                        log.error("Malformed url, file will not be downloaded", e);
                    } catch (Exception e) {
                        log.error("Error detected when trying to download attachment "
                                + attachment, e);
                    }
                }

            }
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments, and appends a separator so /data/area10
     * is not taken as inside /data/area1. An IOException from canonicalisation reaches the
     * caller's generic catch and is logged as a download error.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * Synchronized so two calls on this catalogue cannot empty and refill an area folder at the
     * same time. The area id "none" returns without touching disk; otherwise the folder is emptied
     * before the download starts, so a failed download leaves it empty.
     */
    public synchronized void downloadEventsFromServer(String areaId, String baseUrl) throws Exception {
        if (TextUtils.equals(areaId, "none")) {
            return;
        }
        ArchiveUtil.downloadEventsFromServer(createEmptyAreaFolder(areaId), new URL(baseUrl + "/event?areaId=" + areaId.replaceAll(" ", "%20")));
    }

    private File createEmptyAreaFolder(String areaId) throws IOException {
        File file = new File(workFolder, areaId);

        // listFiles returns null for a missing path or a non-directory, which the null check below
        // covers.
        File[] files = file.listFiles();
        if (file.exists()) {
            if (files != null && files.length > 0) {
                // Only a non-empty folder is deleted; createDirectories then recreates it and does
                // nothing if an empty folder is already there.
                FileUtils.delete(file);
            }
        }
        Files.createDirectories(file.toPath());
        return file;
    }

    /********************************************************************************************************
     * Returns the loaded events matching the given filters.
     *******************************************************************************************************/
    public Event[] readEvents(String search, String description,
                              String areaId, ArchiveEventType eventType, long startTime, long endTime, boolean showNonActiveEvents) {
        if (events == null) {
            return NO_EVENTS;
        }
        // Equal times are rejected too, e.g. start 100 and end 100 yield no events.
        if (startTime >= endTime) {
            log.error("The start time should be smaller than the end time");
            return NO_EVENTS;
        }
        // Create query period
        Period queryPeriod = null;
        // Only the exact extremes map to ANY_TIME; any other pair becomes a bounded period.
        if (startTime == Long.MIN_VALUE && endTime == Long.MAX_VALUE) {
            queryPeriod = Period.ANY_TIME;
        } else {
            queryPeriod = new Period(startTime, endTime);
        }

        Set<Event> resultArray = new HashSet<>();
        // A null or empty search or description string disables that filter instead of matching
        // nothing.
        boolean matchName = search != null && !search.isEmpty();
        boolean matchDescription = description != null && !description.isEmpty();
        WildcardPattern searchPattern = null;
        if (matchName) {
            searchPattern = new WildcardPattern(search);
        }
        WildcardPattern descriptionPattern = null;
        if (matchDescription) {
            descriptionPattern = new WildcardPattern(description);
        }
        // An event must pass, in order, the area, active-or-changed, period-overlap, type, name
        // and description checks.
        for (Event event : events) {
            if (areaId == null || TextUtils.equals(areaId, event.getAreaId())) {
                if (showNonActiveEvents || event.isActive() || event.isChangedOrNewEvent()) {
                    if (queryPeriod.isAnyTimeCommon(event.getStartTime(), event.getEndTime())) {
                        ArchiveEventType archiveEventType = archiveEventTypes == null ? null : archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
                        // equals(null) is false for the given type, so an unresolved event type
                        // excludes the event whenever a type filter is given.
                        if (eventType != null && !eventType.equals(archiveEventType)) {
                            continue;
                        } else {
                            if (matchName && !searchPattern.matches(event.getName())) {
                                continue;
                            }
                            if (matchDescription && !descriptionPattern.matches(event.getDescription())) {
                                continue;
                            }
                        }
                        // Collecting into a HashSet drops duplicates, so the returned array has no
                        // defined order.
                        resultArray.add(event);
                    }
                }
            }
        }
        // Convert the set to an array
        return resultArray.toArray(new Event[resultArray.size()]);
    }


    public void setArchiveEventTypes(ArchiveEventTypes archiveEventTypes) {
        this.archiveEventTypes = archiveEventTypes;
    }

    /**
     * A write failure is only logged, so the event stays in memory even if its file was not
     * written.
     */
    public void addEvent(Event event) {
        events.add(event);
        writeFile(event);
    }


    /**
     * Mutates the given event and writes it; unlike addEvent and deactivate, a write error
     * propagates to the caller as IOException.
     */
    public static void updateEvent(String name, String message, long startTime, long endTime, String description, String[] attachments, String[] addAttachments,
                                   Event event) throws IOException {
        event.updateEvent(name, message, startTime, endTime, description,
                attachments, addAttachments);
        EventWriter.write(event);
    }

    /**
     * All three endpoints derive from baseUrl; the set is reloaded only when the upload reports a
     * change.
     */
    public void uploadEvents(String baseUrl, HttpHeadersProvider provider) throws IOException {
        String eventUrl = baseUrl + "/event";
        String attachmentUrl = baseUrl + "/attachment";
        boolean changed = ArchiveUtil.uploadNewOrChangedEvents(baseUrl + "/event/zip", eventUrl, attachmentUrl, events, provider);
        if (!changed) {
            return;
        }
        loadEvents();
    }

    public boolean isContainsChangedEvents() {
        if (events == null) {
            return false;
        }
        for (Event event : events) {
            // Returns true at the first changed or new event, without scanning the rest.
            if (event.isChangedOrNewEvent()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Write errors are logged rather than thrown, so the caller cannot tell whether the
     * deactivation reached disk.
     */
    public static void deactivate(Event event) {
        event.deactivate();
        writeFile(event);
    }


    /**
     * Catches IOException and returns false after logging, so no write error escapes to addEvent
     * or deactivate.
     */
    private static boolean writeFile(Event event) {
        try {
            EventWriter.write(event);
        } catch (IOException e) {
            log.error("Error when writing event file:" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Deletes every subfolder, which is where downloadEventsFromServer places area downloads, but
     * keeps plain files at the top level. If the folder cannot be listed, it returns without
     * reloading.
     */
    public void clearDownloadedEvents() throws IOException {
        File[] files = workFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                FileUtils.delete(file);
            }
        }

        loadEvents();
    }
}
