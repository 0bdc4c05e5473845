/*
 * Defines the operations an archive catalogue offers: loading its contents, managing events, and
 * searching archived data and forecasts. Events follow a lifecycle of reading, adding, updating,
 * deactivating, downloading, uploading and clearing, with containsChangedEvents reporting pending
 * edits. Data queries filter by area id, metadata type and a start/stop time window. Results come
 * back as URLs or metadata records, and downloadData copies a single URL into a local folder.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.util.Period;

public interface Catalogue {
    boolean load();

    void loadEvents() throws IOException;

    File getEventsFolder();

    /**
     * The boolean flag decides whether deactivated events are included alongside the name,
     * description, area, type and time filters.
     */
    Event[] readEvents(String name, String description, String areaId, ArchiveEventType eventType, long startTime, long stopTime, boolean showNonActiveEvents);

    void addEvent(Event event);

    boolean containsChangedEvents();

    /**
     * The array arguments come in the order parameters, then locations; implementations must keep
     * that order when passing them on.
     */
    void updateEvent(String name, String description, long startTime, long stopTime, String eventTypeId, String[] parameterIds, String[] locationIds, Event event) throws IOException;

    void deActiveEvent(Event event);

    void downloadEvents(String areaId) throws Exception;

    void uploadEvents() throws Exception;

    void clearDownloadedEvents() throws IOException;

    Map<String, Set<String>> getLocationsAndParameters(String areaId, long start, long stop);

    /**
     * This and the three queries below share one filter: an area id, a metadata type and a time
     * window given as long start and stop values.
     */
    int countFiles(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime);

    URL[] searchForURLsInArchive(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime);

    List<MetaDataRecord> searchForMetaData(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime, String parameters);

    float getTotalFileSize(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime);

    URL[] readForecasts(String areaId, long startTime, long stopTime, boolean timeSeries, boolean states, boolean modifiers, boolean reports);

    URL[] getAttachmentsEvent(Event[] events);

    void downloadData(URL url, File destinationFolder);

    ArchiveConfig getArchiveConfig();

    /**
     * The threshold id selects which threshold crossing to look for among data matching the given
     * area ids and window.
     */
    Period[] getThresholdPeriods(String areaIds, String thresholdId, long startTime, long stopTime);

    String getBaseURLFileServer();
}
