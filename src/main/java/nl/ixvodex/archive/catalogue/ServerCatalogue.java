/*
 * Answers archive queries for a server: metadata searches go to an Elasticsearch-backed client
 * built from the internal catalogue address, and file URLs are formed by joining the file server
 * base URL with each record's relative paths. Event reading, editing, uploading and downloading
 * are handed to an EventCatalogue that shares the work folder with the config download.
 * searchForMetaData is the central dispatch on data type, and countFiles, searchForURLsInArchive,
 * getTotalFileSize and readForecasts all build on it. getArchiveConfig stays null until load
 * succeeds, because only downloadConfigFileFromServer assigns archiveConfig and passes its event
 * types to the event catalogue.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.client.ElasticSearchClient;
import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.netcdf.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ZipUtils;

import org.apache.log4j.Logger;

public class ServerCatalogue implements Catalogue {
    private static final Logger log = Logger.getLogger(ServerCatalogue.class.getName());
    private String archiveConfigURL = null;
    private EventCatalogue eventCatalogue = null;
    private String eventsCreationService = null;
    private String baseURLEventsFileServer = null;
    private String baseURLFileServer = null;
    private File workFolder = null;
    /**
     * Null until load has downloaded and unpacked the config, and replaced on each later
     * successful load.
     */
    private ArchiveConfig archiveConfig = null;
    private final ElasticSearchClient elasticSearchClient;

    public ServerCatalogue(String internalCatalogue,
                           String archiveConfigURL,
                           File workFolder,
                           String eventsCreationService,
                           String baseURLFileServer,
                           String baseURLEventsFileServer,
                           File debugMessagesFolder) {

        // The work folder is shared: the EventCatalogue keeps its events under it, and
        // downloadConfigFileFromServer unpacks the config into its "Config" subfolder.
        elasticSearchClient = new ElasticSearchClient<>(internalCatalogue);
        this.archiveConfigURL = archiveConfigURL;
        this.eventCatalogue = new EventCatalogue(workFolder);
        this.eventsCreationService = eventsCreationService;
        this.baseURLEventsFileServer = baseURLEventsFileServer;
        this.workFolder = workFolder;
        this.baseURLFileServer = baseURLFileServer;
    }

    @Override
    public File getEventsFolder()
    {
       return eventCatalogue.getEventsFolder();
    }

    @Override
    public int countFiles(final String areaId, final MetaDataTypes dataType, final long startTime, final long endTime)
    {
        // Counts metadata records, not URLs, so a record with three relative URLs counts as one;
        // sourceId is null, so no source filter is applied.
        return searchForMetaData(areaId, dataType, startTime, endTime, null).size();
    }

    @Override
    public URL[] searchForURLsInArchive(final String areaId, final MetaDataTypes dataType, final long startTime, final long endTime)
    {
        // Each record may add zero or more URLs, in record order; the join always inserts '/', so
        // a base URL ending in '/' yields a double slash.
        final List<MetaDataRecord> record = searchForMetaData(areaId, dataType, startTime, endTime, null);
        final ArrayList<URL> urls = new ArrayList<>();

        for (int i = 0; i < record.size(); i++)
        {
            final ArrayList<String> relativeUrls = record.get(i).getRelativeUrls();

            for (final String relativeUrl : relativeUrls) {
                try {
                    final URL url = new URL(baseURLFileServer + '/' + relativeUrl);
                    urls.add(url);
                }
                catch (final MalformedURLException e)
                {
                    // A single bad path aborts the whole call with an unchecked exception instead
                    // of being skipped, unlike getAttachmentsEvent, which logs and continues.
                    throw new RuntimeException(e);
                }
            }
        }

        return urls.toArray(new URL[urls.size()]);
    }

    @Override
    public List<MetaDataRecord> searchForMetaData(final String areaId,
                                                  final MetaDataTypes dataType,
                                                  final long startTime,
                                                  final long endTime,
                                                  final String sourceId) {

        // Simulated and externalForecast queries pass sourceId through; the other direct types
        // query only by period and area, and observed passes false as the last flag, whereas
        // getLocationsAndParameters passes true.
        if (dataType == MetaDataTypes.simulated) {
            return elasticSearchClient.getSimulatedMetaDataRecord(areaId, startTime, endTime, sourceId);
        }
        else if (dataType == MetaDataTypes.observed) {
            return elasticSearchClient.getObservedMetaDataRecords(new Period(startTime, endTime), areaId, null, false);
        }
        else if (dataType == MetaDataTypes.forecasterNotes) {
            return elasticSearchClient.getMessagesMetaDataRecords(new Period(startTime, endTime), areaId);
        }
        else if (dataType == MetaDataTypes.snapshot) {
            return elasticSearchClient.getSnapShotMetaDataRecords(new Period(startTime, endTime), areaId);
        }
        else if (dataType == MetaDataTypes.products) {
            return elasticSearchClient.getProductsMetaDataRecords(new Period(startTime, endTime), areaId);
        }
        else if (dataType == MetaDataTypes.config) {
            return elasticSearchClient.getConfigMetaDataRecords(new Period(startTime, endTime), areaId);
        }
        else if (dataType == MetaDataTypes.ratingcurves) {
            return elasticSearchClient.getRatingCurvesMetaDataRecords(new Period(startTime, endTime), areaId);
        }
        else if (dataType == MetaDataTypes.externalForecast) {
            return elasticSearchClient.getExternalForecastMetaDataRecord(areaId, startTime, endTime, sourceId);
        }
        else if (dataType == MetaDataTypes.modifiers) {
            // The modifiers, states, reports and simulated_time_series branches all run the same
            // simulated query, keep only records whose target list is non-empty, and clear the
            // other lists on the returned record objects in place.
            final ArrayList<SimulatedMetaDataRecord> list = elasticSearchClient.getSimulatedMetaDataRecord(areaId, startTime, endTime, sourceId);
            final ArrayList<MetaDataRecord> filteredList = new ArrayList<>();

            for (final SimulatedMetaDataRecord simulatedMetaDataRecord : list) {
                if (simulatedMetaDataRecord.getModifiers().isEmpty()) {
                    continue;
                }

                simulatedMetaDataRecord.clearReportsList();
                simulatedMetaDataRecord.clearStatesList();
                simulatedMetaDataRecord.clearTimeSeriesList();
                filteredList.add(simulatedMetaDataRecord);
            }
            return filteredList;
        }
        else if (dataType == MetaDataTypes.states)
        {
            final ArrayList<SimulatedMetaDataRecord> list = elasticSearchClient.getSimulatedMetaDataRecord(areaId, startTime, endTime, sourceId);
            final ArrayList<MetaDataRecord> filteredList = new ArrayList<>();

            for (final SimulatedMetaDataRecord simulatedMetaDataRecord : list)
            {
                if (simulatedMetaDataRecord.getStates().isEmpty()) {
                    continue;
                }

                simulatedMetaDataRecord.clearReportsList();
                simulatedMetaDataRecord.clearModifiersList();
                simulatedMetaDataRecord.clearTimeSeriesList();
                filteredList.add(simulatedMetaDataRecord);
            }
            return filteredList;
        }
        else if (dataType == MetaDataTypes.reports)
        {
            final ArrayList<SimulatedMetaDataRecord> list = elasticSearchClient.getSimulatedMetaDataRecord(areaId, startTime, endTime, sourceId);
            final ArrayList<MetaDataRecord> filteredList = new ArrayList<>();

            for (final SimulatedMetaDataRecord simulatedMetaDataRecord : list)
            {
                if (simulatedMetaDataRecord.getReports().isEmpty()) {
                    continue;
                }

                simulatedMetaDataRecord.clearModifiersList();
                simulatedMetaDataRecord.clearStatesList();
                simulatedMetaDataRecord.clearTimeSeriesList();
                filteredList.add(simulatedMetaDataRecord);
            }
            return filteredList;
        }
        else if (dataType == MetaDataTypes.simulated_time_series)
        {
            final ArrayList<SimulatedMetaDataRecord> list = elasticSearchClient.getSimulatedMetaDataRecord(areaId, startTime, endTime, sourceId);
            final ArrayList<MetaDataRecord> filteredList = new ArrayList<>();

            for (final SimulatedMetaDataRecord simulatedMetaDataRecord : list)
            {
                // Time series selection tests the NetCDF file list, and it keeps the time series
                // list while clearing the other three.
                if (simulatedMetaDataRecord.getNetcdfFiles().isEmpty())
                {
                    continue;
                }

                simulatedMetaDataRecord.clearReportsList();
                simulatedMetaDataRecord.clearStatesList();
                simulatedMetaDataRecord.clearModifiersList();
                filteredList.add(simulatedMetaDataRecord);
            }
            return filteredList;
        }

        // Any type not matched above, including a null dataType, gives an empty mutable list
        // rather than null.
        return new ArrayList<>();
    }


    @Override
    public URL[] readForecasts(final String areaId,
                               final long startTime,
                               final long endTime,
                               final boolean timeSeries,
                               final boolean states,
                               final boolean modifiers,
                               final boolean reports)
    {
        // With every flag false nothing can be selected, so the search is skipped and an empty
        // array is returned.
        if (!timeSeries && !states && !modifiers && !reports) {
            return new URL[0];
        }

        final List<MetaDataRecord> record = searchForMetaData(areaId, MetaDataTypes.simulated, startTime, endTime, null);
        final ArrayList<URL> urls = new ArrayList<>();

        for (int i = 0; i < record.size(); i++)
        {
            // The cast depends on the simulated branch of searchForMetaData returning
            // SimulatedMetaDataRecord instances.
            final SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) record.get(i);

            // Unwanted lists are cleared before getRelativeUrls is read; for example,
            // timeSeries=true and the rest false clears states, modifiers and reports on each
            // record first.
            if (!timeSeries) {
                simulatedMetaDataRecord.clearTimeSeriesList();
            }

            if (!states) {
                simulatedMetaDataRecord.clearStatesList();
            }

            if (!modifiers) {
                simulatedMetaDataRecord.clearModifiersList();
            }

            if (!reports) {
                simulatedMetaDataRecord.clearReportsList();
            }


            final ArrayList<String> relativeUrls = record.get(i).getRelativeUrls();

            for (final String relativeUrl : relativeUrls) {
                try {
                    urls.add(new URL(baseURLFileServer + '/' + relativeUrl));
                }
                catch (final MalformedURLException e)
                {
                    // As in searchForURLsInArchive, one malformed path fails the whole call.
                    throw new RuntimeException(e);
                }
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    @Override
    public Event[] readEvents(final String name, final String description, final String areaId, final ArchiveEventType eventType, final long startTime, final long endTime, final boolean includeInActiveEvents) {
        return eventCatalogue.readEvents(name, description, areaId, eventType, startTime, endTime, includeInActiveEvents);
    }

    @Override
    public Map<String, Set<String>> getLocationsAndParameters(String areaId, final long startTime, final long endTime) {
        // The map is keyed by parameter id, and each value holds the location ids seen for that
        // parameter; for example, (P1,L1), (P1,L2), (P2,L1) gives {P1:{L1,L2}, P2:{L1}}.
        final ArrayList<ObservedMetaDataRecord> list = elasticSearchClient.getObservedMetaDataRecords(new Period(startTime, endTime), areaId, null, true);
        final Map<String, Set<String>> set = new HashMap<>();

        for (final ObservedMetaDataRecord observedMetaDataRecord : list) {
            for (final TimeSeriesRecord timeSeries : observedMetaDataRecord.getTimeSeries()) {
                // The set is created with the first location and the same location is added again
                // below; because it is a set, the second add has no effect.
                if (!set.containsKey(timeSeries.getParameterId())) {
                    final Set<String> locations = new HashSet<>();
                    locations.add(timeSeries.getLocationId());
                    set.put(timeSeries.getParameterId(), locations);
                }

                set.get(timeSeries.getParameterId()).add(timeSeries.getLocationId());
            }
        }
        return set;
    }


    /**
     * Load the already downloaded events and download the archive config from the server
     */
    @Override
    public boolean load() {
        // Events load first; if that fails, false is returned and the config download is not
        // attempted.
        try {
            eventCatalogue.loadEvents();
        }
        catch (final IOException e) {
            log.error("Error when trying to load the already downloaded events", e);
            return false;
        }

        try {
            downloadConfigFileFromServer(archiveConfigURL);
            return true;
        }
        catch (final Exception e) {
            // Any failure in download, unzip, delete or parsing returns false and leaves
            // archiveConfig as it was before the call.
            log.error("Error when trying to download the config file from the server", e);
            return false;
        }
    }

    private void downloadConfigFileFromServer(String eventsUrl) throws Exception {

        final URL url = new URL(new URL(eventsUrl), "archiveConfig.zip");
        final File configFolder = new File(workFolder, "Config");
        if (!configFolder.exists()) {
            Files.createDirectories(configFolder.toPath());
        }

        final File configFile = new File(configFolder, "archiveConfig.zip");
        // The zip is downloaded into the Config folder, unpacked in place and then deleted, so
        // ArchiveConfig reads only the extracted files; if unzipping throws, the zip stays on
        // disk.
        ArchiveUtil.downloadFile(url, configFile);
        ZipUtils.unzipFiles(configFile, configFolder);

        Files.delete(configFile.toPath());

        archiveConfig = new ArchiveConfig(configFolder);
        // Event types reach the event catalogue only after the config has parsed, so events loaded
        // before this call are held without them.
        eventCatalogue.setArchiveEventTypes(archiveConfig.getArchiveEventTypes());

    }

    @Override
    public void downloadEvents(final String areaId) throws Exception {
        eventCatalogue.downloadEventsFromServer(areaId, baseURLEventsFileServer);
    }

    @Override
    public void uploadEvents() throws IOException {
        eventCatalogue.uploadEvents(eventsCreationService);
    }

    @Override
    public void addEvent(final Event event) {
        eventCatalogue.addEvent(event);
    }

    @Override
    public void updateEvent(final String name, final String description, final long startTime, final long endTime, final String eventTypeId, final String[] parameterIds, final String[] locationIds, final Event event) throws IOException {
        // Calls a static method on EventCatalogue, acting on the given event rather than through
        // this instance's eventCatalogue field.
        EventCatalogue.updateEvent(name, description, startTime, endTime, eventTypeId, parameterIds, locationIds, event);
    }

    @Override
    public float getTotalFileSize(final String areaId, final MetaDataTypes dataType, final long startTime, final long endTime)
    {
        final List<MetaDataRecord> list = searchForMetaData(areaId, dataType, startTime, endTime, null);

        // Sizes are summed in a float, so very large totals lose precision in the low digits.
        float size = 0;

        for (final MetaDataRecord metaDataRecord : list) {
            size += metaDataRecord.getFileSize();
        }
        // The sum is divided by 1048576; for example, a summed size of 3145728 returns 3.0.
        return size / (1024 * 1024);
    }

    @Override
    public void deActiveEvent(final Event event) {
        // Static call like updateEvent: the given event is changed without going through the
        // instance field.
        EventCatalogue.deactivate(event);
    }

    @Override
    public boolean containsChangedEvents()
    {
        return eventCatalogue.isContainsChangedEvents();
    }

    @Override
    public void clearDownloadedEvents() throws IOException
    {
        eventCatalogue.clearDownloadedEvents();
    }

    @Override
    public void loadEvents() throws IOException
    {
        eventCatalogue.loadEvents();
    }

    @Override
    public URL[] getAttachmentsEvent(final Event[] events) {
        final ArrayList<URL> list = new ArrayList<>();

        for (final Event event : events) {
            // Events without attachments are skipped entirely, including their own event file URL.
            if (event.getAttachments() == null || event.getAttachments().length == 0) {
                continue;
            }

            URL urlEventsFile = null;
            try {
                // Only spaces are escaped: a file named "My Event.xml" in area A becomes
                // base/A/My%20Event.xml; other characters are left as they are.
                final String replacedString = this.baseURLEventsFileServer + '/' + event.getAreaId() + '/' + event.getFile().getName();
                final String urlText = TextUtils.replaceAll(replacedString, " ", "%20");

                urlEventsFile = new URL(urlText);
                list.add(urlEventsFile);
            }
            catch (final MalformedURLException e) {
                // A bad event file URL is logged and left out, and the event's attachments are
                // still processed.
                log.error("Malformed url, file will not be downloaded", e);
            }

            for (final String attachment : event.getAttachments()) {
                try {

                    // Backslash separators become slashes before escaping, so "docs\a b.pdf" maps
                    // to base/area/docs/a%20b.pdf.
                    final String replacedString = this.baseURLEventsFileServer + '/' + event.getAreaId() + '/' + attachment.replace('\\', '/');
                    final String urlText = TextUtils.replaceAll(replacedString, " ", "%20");

                    URL url = new URL(urlText);
                    list.add(url);
                }
                catch (final MalformedURLException e) {
                    log.error("Malformed url, file will not be downloaded", e);
                }
            }
        }
        return list.toArray(new URL[list.size()]);
    }

    @Override
    public void downloadData(final URL url, final File downloadFolder)
    {
        // Both base URLs are passed so the download helper can work with file server URLs and
        // event server URLs.
        ArchiveUtil.download(url, this.baseURLFileServer, this.baseURLEventsFileServer, downloadFolder);
    }

    @Override
    public ArchiveConfig getArchiveConfig()
    {
        // Returns null until load has succeeded at least once.
        return this.archiveConfig;
    }

    @Override
    public Period[] getThresholdPeriods(final String areaIds, final String thresholdCrossing, final long startTime, final long endTime)
    {
        // The areaIds string is passed through as the single area argument of the observed query,
        // with false as the last flag.
        final ArrayList<ObservedMetaDataRecord> list = elasticSearchClient.getObservedMetaDataRecords(new Period(startTime, endTime), areaIds, null, false);
        final ArrayList<Period> period = new ArrayList<>();

        for (final ObservedMetaDataRecord observedMetaDataRecord : list) {
            // The match is an exact contains on the record's threshold crossing collection, and
            // each matching record adds its own start and end as one period, unmerged, so
            // overlapping or duplicate periods can appear.
            if (!observedMetaDataRecord.getThresholdCrossings().contains(thresholdCrossing)) {
                continue;
            }

            final Period newPeriod = new Period(observedMetaDataRecord.getStartTime(), observedMetaDataRecord.getEndTime());
            period.add(newPeriod);
        }
        return period.toArray(new Period[period.size()]);
    }

    @Override
    public String getBaseURLFileServer() {
        return baseURLFileServer;
    }
}
