/*
 * Gives client code one access point to a remote archive: metadata searches go through the search
 * client, plain-text and JSON requests go to the archive web service over HTTP, files come from a
 * file server, and events are kept by an EventCatalogue in a local work folder. The static factory
 * keeps a single shared instance, which the static status helpers read. Every text request runs
 * through handleUrlRequest; its last response code sets the connected flag, and getArchiveStatus
 * and getArchiveConfig return null until that flag is true. Loading the config, which happens on
 * demand when getArchiveConfig is first called while connected, must succeed before
 * downloadEvents() can walk the configured areas.
 */
package nl.ixvodex.archive.catalogue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.archive.client.ElasticSearchClient;
import nl.ixvodex.archive.client.ParameterLocationResponse;
import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.Area;
import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper.MetaDataType;
import nl.ixvodex.archive.server.status.ArchiveStatus;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.util.App;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveServer {
    private static final Logger log = LogManager.getLogger();
    /**
     * Shared empty result that readForecasts returns when no kind of forecast data is selected, so
     * no array is allocated.
     */
    private static final URL[] NO_URLS = new URL[0];

    private final EventCatalogue eventCatalogue;
    private final String archiveWebservice;
    private final String baseURLFileServer;
    private final File workFolder;

    private ArchiveConfig archiveConfig = null;
    private final ElasticSearchClient elasticSearchClient;
    /**
     * The instance created by getArchiveServer; the static status helpers read only this one, not
     * instances built through the public constructor.
     */
    private static ArchiveServer archiveServer = null;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set after every HTTP request in handleUrlRequest: true only when that request's response
     * code was 200, and false if no response code was read.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Picks a version token out of archive status text: four digits, a dot, then two digits, so "x
     * 1234.56 y" yields "1234.56".
     */
    private static final Pattern pattern = Pattern.compile("[0-9]{4}\\.[0-9]{2}");
    private final AtomicBoolean versionMatched = new AtomicBoolean(false);
    private final AtomicBoolean versionCheckIsDone = new AtomicBoolean(false);
    /**
     * Throttles logging of connection errors: a new error is logged only while this timeout
     * reports expired, and each logging check restarts it for 15 minutes.
     */
    private Timeout lastErrorLoggedTimeout = Timeout.EXPIRED;
    /**
     * Message of the last logged connection error; an identical message is not logged again, even
     * after the timeout expires.
     */
    private String lastErrorMessage = "";
    private boolean downloadNetcdfStorageConfig;

    /**
     * Returns the existing instance on later calls and ignores the new arguments. On the first
     * call, the work folder is the parent of a new temp file, which is the default temp directory,
     * and the web service URL is baseUrl with a fixed path segment and a trailing slash appended.
     */
    public static ArchiveServer getArchiveServer(String elasticSearchUrl, String baseUrl, String baseURLFileServer, boolean downloadNetcdfStorageConfig) throws IOException {
        if (archiveServer != null) {
            return archiveServer;
        }
        File tempDirectory = File.createTempFile("archive", "tmp");
        tempDirectory.mkdirs();
        String archiveWebservice = baseUrl + "deltares-archive-server" + "/";
        archiveServer = new ArchiveServer(elasticSearchUrl, tempDirectory.getParentFile(), archiveWebservice, baseURLFileServer, downloadNetcdfStorageConfig);
        return archiveServer;
    }

    /**
     * All static helpers here return false until getArchiveServer has created the shared instance.
     */
    public static boolean checkIfCatalogueIsRunning() {
        if (archiveServer == null) {
            return false;
        }
        return archiveServer.isCatalogueRunning();
    }

    public static boolean isConnected() {
        if (archiveServer == null) {
            return false;
        }
        return archiveServer.connected.get();
    }

    public static boolean isVersionMatched() {
        if (archiveServer == null) {
            return false;
        }
        return archiveServer.versionMatched.get();
    }

    public static boolean isVersionCheckDone() {
        if (archiveServer == null) {
            return false;
        }
        return archiveServer.versionCheckIsDone.get();
    }

    /**
     * Compares this application's manifest version with the status text by substring search. A
     * mismatch is reported only when all three hold: the version does not occur in the text, it is
     * not "0.0", and the system property disableArchiveVersionCheck is not "true". In every other
     * case versionMatched is set. versionCheckIsDone is set either way, so a caller can tell "not
     * checked yet" from "checked and mismatched".
     */
    public void checkArchiveVersionMatch(String archiveStatus) {
        Matcher archiveVersionMatcher = pattern.matcher(archiveStatus);
        String implementationVersion = App.getManifest().getImplementationVersion();

        boolean disableArchiveVersionCheck = System.getProperty("disableArchiveVersionCheck", "false").equalsIgnoreCase("true");
        if (!archiveStatus.contains(implementationVersion) && !implementationVersion.equals("0.0") && !disableArchiveVersionCheck) {
            String message;
            // The regex is only used to name the archive's version in the log; when it finds no
            // token, the warning says the version could not be determined.
            if (archiveVersionMatcher.find()) {
                message = "FEWS Version: " + implementationVersion + " does not match Archive version: " + archiveVersionMatcher.group() + ", this can cause errors, please contact the FEWS administrator.";
            } else {
                message = "It was not possible to determine the version of the Archive, this might cause  errors.";
            }
            log.warn(message);
        } else {
            if (log.isDebugEnabled() && archiveVersionMatcher.find()) {
                log.debug("Archive version: " + archiveVersionMatcher.group() + " matches FEWS Version: " + implementationVersion);
            }
            this.versionMatched.set(true);
        }
        this.versionCheckIsDone.set(true);
    }

    /**
     * Creating the search client and the event catalogue can throw IOException. An instance built
     * here is not the shared one the static helpers read.
     */
    public ArchiveServer(String elasticSearchUrl, File workFolder, String archiveWebservice, String baseURLFileServer, boolean downloadNetcdfStorageConfig) throws IOException {
        elasticSearchClient = new ElasticSearchClient(elasticSearchUrl);
        eventCatalogue = new EventCatalogue(workFolder);
        this.archiveWebservice = archiveWebservice;
        this.workFolder = workFolder;
        this.downloadNetcdfStorageConfig = downloadNetcdfStorageConfig;
        this.baseURLFileServer = baseURLFileServer;
    }

    public File getEventsFolder() {
        return eventCatalogue.getEventsFolder();
    }

    public boolean isCatalogueRunning() {
        return elasticSearchClient.isCatalogueRunning();
    }

    /**
     * Opens a connection with a 10 s connect timeout and a 120 s read timeout, and hands the
     * response stream to the handler. Returns null when the stream is null. On failure the
     * exception is logged under a throttle and then rethrown. In all cases the finally block
     * updates the connected flag and reads any error stream.
     */
    private <T> T handleUrlRequest(URL url, BiFunction<HttpURLConnection, InputStream, T, IOException> responseInputStreamHandler) throws IOException {
        try (AutoCloseableHttpURLConnection httpConnection = HttpUtils.openConnection(url)) {
            httpConnection.setConnectTimeout(10 * 1000);
            httpConnection.setReadTimeout(120 * 1000);
            int responseCode = -1;
            boolean reportError = true;

            try {
                responseCode = httpConnection.getResponseCode();
                try (InputStream inputStream = httpConnection.getInputStream()) {
                    // The finally block still runs on this early return, so connected is still
                    // updated.
                    if (inputStream == null) return null;
                    T value = responseInputStreamHandler.apply(httpConnection, inputStream);

                    // Drains whatever the handler left unread; the assertion expects the handler to have read it all
                    boolean finished = true;
                    byte[] buf = new byte[1024];
                    while (inputStream.read(buf) > 0) finished = false;
                    assert finished;

                    return value;
                }
            } catch (Exception e) {
                reportError = false;
                if (lastErrorLoggedTimeout.isExpired()) {
                    if (!lastErrorMessage.equals(e.getMessage())) {
                        // For an unknown host only the message (the host name) is logged, not the
                        // full exception with its stack trace.
                        log.error("Could not connect to Archive {}", e instanceof UnknownHostException ? e.getMessage() : e);
                        lastErrorMessage = e.getMessage();
                        reportError = true;
                    }
                    lastErrorLoggedTimeout = Timeout.start(15 * 60 * 1000);
                }
                throw e;
            } finally {
                // If getResponseCode itself threw, responseCode is still -1, so the server counts
                // as disconnected.
                connected.set(responseCode == 200);
                // The server's error body is always read, but it is logged only when the request
                // succeeded (reportError stays true) or when this failure was newly logged above,
                // so suppressed errors also keep their body quiet.
                try (InputStream errorStream = httpConnection.getErrorStream()) {
                    if (errorStream != null) {
                        String errorText = IOUtils.readText(errorStream, "errorStream:" + url);
                        if (errorText != null && reportError) {
                            log.error(errorText);
                        }
                    }
                }

            }
        }
    }

    public String readText(String url) throws IOException {
        // The URL string is passed as the label that IOUtils.readText uses for this stream.
        return handleUrlRequest(new URL(url), (httpConnection, inputStream) -> IOUtils.readText(inputStream, "url:" + url));
    }

    public Set<String> getAttributeValues(String attributeName) throws Exception {
        return elasticSearchClient.getAttributeValues(attributeName);
    }

    /**
     * Rejects a web service address that is null or starts with "$", which is how an unresolved
     * property shows up here.
     */
    public String tryToGetArchiveNameFromServer() throws IOException {
        if (archiveWebservice == null || archiveWebservice.startsWith("$")) {
            throw new IllegalStateException("Config.Error " + "archiveWebservice not specified, missing global property " + archiveWebservice);
        }

        return readText(archiveWebservice + "/archive/name");
    }

    /**
     * Counts the metadata records returned by the search, not their URLs; one record can list
     * several relative files.
     */
    public int countFiles(String scope, MetaDataType type, long startTime, long endTime) {
        return searchForMetaData(scope, type, startTime, endTime, null, null, Collections.emptyMap()).size();
    }

    /**
     * Builds one file-server URL for each relative path of each matching record. Unlike
     * readForecasts, a single malformed URL here aborts the whole call with a RuntimeException.
     */
    public URL[] searchForURLsInArchive(String scope, MetaDataType type, long startTime, long endTime) {
        List<MetaDataRecord> metaDataRecords = searchForMetaData(scope, type, startTime, endTime, null, null, Collections.emptyMap());

        ArrayList<URL> urls = new ArrayList<>();
        for (int j = 0; j < metaDataRecords.size(); j++) {
            for (String file : metaDataRecords.get(j).getRelativeUrls()) {
                try {
                    urls.add(new URL(baseURLFileServer + "/" + file));
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        URL[] result = new URL[urls.size()];
        return urls.toArray(result);
    }

    public List<NetcdfStorageSimulatedForecastMetaDataRecord> getNetcdfStorageSimulatedForecastRecords(String period) {
        return elasticSearchClient.getNetcdfStorageSimulatedForecastRecords(period);
    }

    public List<NetcdfStorageForecastMetaDataRecord> getNetcdfStorageForecastMetaDataRecords(Period period, Set<Box<String, String>> restrictCriteria) {
        return elasticSearchClient.getExternalNetcdfStorageForecastRecords(period, restrictCriteria);
    }

    public List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> areaId, List<String> sourceId, String attributeId, Set<Box<String, String>> ensembleId) {
        return elasticSearchClient.getAttributesFromExternalStorage(areaId, sourceId, attributeId, ensembleId);
    }

    public List<NetcdfStorageAttribute> getAttributesFromExternalStorage() {
        return elasticSearchClient.getAllAttributesFromExternalStorage();
    }

    public List<ParameterRecord> getParametersFromExternalStorage(String sourceId, Set<Box<String, String>> ensembleId, long dataSetTime) {
        return elasticSearchClient.getParametersFromExternalStorage(sourceId, ensembleId, dataSetTime);
    }

    public List<LocationRecord> getLocationsFromExternalStorage(String sourceId, Set<Box<String, String>> ensembleId, long dataSetId) {
        return elasticSearchClient.getLocationsFromExternalStorage(sourceId, ensembleId, dataSetId);
    }

    public List<LocationRecord> getAllLocationsFromExternalStorage(long dataSetId) {
        return elasticSearchClient.getLocations(dataSetId);
    }

    public List<LocationRecord> getLocationsFromExternalStorage(Set<Box<String, String>> extraMetaInformation, long dataSetId) {
        return elasticSearchClient.getLocations(extraMetaInformation, dataSetId);
    }

    public List<ModuleInstanceRecord> getModuleInstancesFromExternalStorage(long dataSetId) {
        return elasticSearchClient.getModuleInstances(dataSetId);
    }

    public List<ParameterRecord> getAllParametersFromExternalStorage(long dataSetId) {
        return elasticSearchClient.getParameters(dataSetId);
    }

    /**
     * This batched overload handles only products; every other type gets an immutable empty list.
     */
    public List<MetaDataRecord> searchForMetaData(String areaId, MetaDataType type, long startTime, long endTime, Set<String> selectedSources, int dataBatchSize) {
        if (type == MetaDataType.products) {
            return elasticSearchClient.getProductsMetaDataRecords(new Period(startTime, endTime), areaId, selectedSources, dataBatchSize);
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Dispatches on type to the matching search. Observed and external-forecast results merge two
     * queries, open archive and NetCDF storage, into the first returned list. Modifiers, states,
     * reports and simulated time series are filtered views of the simulated search. Any other type
     * gives an empty list. netcdfAttributes must not be null, even when the selected type ignores
     * it.
     */
    public List<MetaDataRecord> searchForMetaData(String areaId, MetaDataType type, long startTime, long endTime, Set<String> sourceIds, String locationId, Map<String, String> netcdfAttributes) {
        Arguments.require.notNull(netcdfAttributes);
        if (type == MetaDataType.simulated) {
            return elasticSearchClient.getSimulatedMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds, locationId, netcdfAttributes);
        } else if (type == MetaDataType.observed) {
            Period period =  new Period(startTime, endTime);
            ArrayList<MetaDataRecord> metaDataRecords = elasticSearchClient.getObservedMetaDataRecordsFromOpenArchive(period, areaId, sourceIds, null);
            metaDataRecords.addAll(elasticSearchClient.getObservedMetaDataRecordsFromNetcdfStorage(period, areaId, sourceIds));
            return metaDataRecords;
        } else if (type == MetaDataType.forecasterNotes) {
            return elasticSearchClient.getMessagesMetaDataRecords(new Period(startTime, endTime), areaId);
        } else if (type == MetaDataType.snapshot) {
            return elasticSearchClient.getSnapShotMetaDataRecords(new Period(startTime, endTime), areaId);
        } else if (type == MetaDataType.products) {
            return elasticSearchClient.getProductsMetaDataRecords(new Period(startTime, endTime), areaId, sourceIds);
        } else if (type == MetaDataType.config) {
            return elasticSearchClient.getConfigMetaDataRecords(new Period(startTime, endTime), areaId);
        } else if (type == MetaDataType.ratingcurves) {
            return elasticSearchClient.getRatingCurvesMetaDataRecords(new Period(startTime, endTime), areaId);
        } else if (type == MetaDataType.externalForecast) {
            ArrayList<MetaDataRecord> metaDataRecords = elasticSearchClient.getExternalForecastMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds);
            metaDataRecords.addAll(elasticSearchClient.getExternalForecastMetaDataRecordFromNetcdfStorage(areaId, startTime, endTime, sourceIds));
            return metaDataRecords;
        } else if (type == MetaDataType.log_messages) {
            return elasticSearchClient.getLogMessagesMetaDataRecords(areaId, startTime, endTime);
        } else if (type == MetaDataType.modifiers) {
            return getModifiers(areaId, startTime, endTime, sourceIds);
        } else if (type == MetaDataType.states) {
            return getStates(areaId, startTime, endTime, sourceIds);
        } else if (type == MetaDataType.reports) {
            return getReports(areaId, startTime, endTime, sourceIds);
        } else if (type == MetaDataType.simulated_time_series) {
            return getSimulatedTimeSeries(areaId, startTime, endTime, sourceIds, locationId, netcdfAttributes);
        }
        return new ArrayList<>();
    }

    /**
     * Keeps only simulated records that have NetCDF files. It clears their report, state and
     * modifier lists on the record objects themselves, so only time-series content stays in each
     * kept record.
     */
    private List<MetaDataRecord> getSimulatedTimeSeries(String areaId, long startTime, long endTime, Set<String> sourceIds, String locationId, Map<String, String> netcdfAttributes) {
        ArrayList<MetaDataRecord> simulatedMetaDataRecordFromOpenArchive = elasticSearchClient.getSimulatedMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds, locationId, netcdfAttributes);
        ArrayList<MetaDataRecord> records =  new ArrayList<>();
        for (MetaDataRecord metaDataRecord : simulatedMetaDataRecordFromOpenArchive) {
            SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) metaDataRecord;
            boolean hasNetcdfData = !simulatedMetaDataRecord.getNetcdfFiles().isEmpty();
            if(!hasNetcdfData) {
                continue;
            }
            simulatedMetaDataRecord.clearReportsList();
            simulatedMetaDataRecord.clearStatesList();
            simulatedMetaDataRecord.clearModifiersList();
            records.add(simulatedMetaDataRecord);
        }
        return records;
    }

    /**
     * Keeps records that have reports and clears their modifier, state and time-series lists. The
     * search ignores location and NetCDF attributes (null and an empty map). getStates and
     * getModifiers follow the same pattern for their own list.
     */
    private List<MetaDataRecord> getReports(String areaId, long startTime, long endTime, Set<String> sourceIds) {
        List<MetaDataRecord> metaDataRecords = elasticSearchClient.getSimulatedMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds, null, Collections.emptyMap());
        ArrayList<MetaDataRecord> reports = new ArrayList<>();
        for (MetaDataRecord metaDataRecord : metaDataRecords) {
            SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) metaDataRecord;
            if(simulatedMetaDataRecord.getReports().isEmpty()) {
                continue;
            }
            simulatedMetaDataRecord.clearModifiersList();
            simulatedMetaDataRecord.clearStatesList();
            simulatedMetaDataRecord.clearTimeSeriesList();
            reports.add(metaDataRecord);
        }
        return reports;
    }

    private List<MetaDataRecord> getStates(String areaId, long startTime, long endTime, Set<String> sourceIds) {
        List<MetaDataRecord> metaDataRecords = elasticSearchClient.getSimulatedMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds, null, Collections.emptyMap());
        ArrayList<MetaDataRecord> states = new ArrayList<>();
        for (MetaDataRecord metaDataRecord : metaDataRecords) {
            SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) metaDataRecord;
            if(simulatedMetaDataRecord.getStates().isEmpty()) {
                continue;
            }
            simulatedMetaDataRecord.clearReportsList();
            simulatedMetaDataRecord.clearModifiersList();
            simulatedMetaDataRecord.clearTimeSeriesList();
            states.add(metaDataRecord);
        }
        return states;
    }

    private List<MetaDataRecord> getModifiers(String areaId, long startTime, long endTime, Set<String> sourceIds) {
        List<MetaDataRecord> metaDataRecords = elasticSearchClient.getSimulatedMetaDataRecordFromOpenArchive(areaId, startTime, endTime, sourceIds, null, Collections.emptyMap());
        ArrayList<MetaDataRecord> modifiers = new ArrayList<>();
        for (MetaDataRecord metaDataRecord : metaDataRecords) {
            SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) metaDataRecord;
            if(!simulatedMetaDataRecord.getModifiers().isEmpty()) {
                simulatedMetaDataRecord.clearReportsList();
                simulatedMetaDataRecord.clearStatesList();
                simulatedMetaDataRecord.clearTimeSeriesList();
                modifiers.add(metaDataRecord);
            }
        }
        return modifiers;
    }

    /**
     * Selects which parts of each simulated record contribute files by clearing the unselected
     * lists before the relative URLs are collected. For example, withStates alone clears time
     * series, modifiers and reports, so only state files are returned.
     */
    public URL[] readForecasts(String areaId, long startTime, long endTime, boolean withTimeSeries, boolean withStates, boolean withModifiers, boolean withReports) {

        // Nothing to return if no kind of forecast data is selected
        if (!(withTimeSeries || withStates || withModifiers || withReports)) return NO_URLS;

        List<MetaDataRecord> metaDataRecords = searchForMetaData(areaId, MetaDataType.simulated, startTime, endTime, null, null, Collections.emptyMap());

        ArrayList<URL> urls = new ArrayList<>();
        for (int j = 0; j < metaDataRecords.size(); j++) {
            SimulatedMetaDataRecord simulatedMetaDataRecord = (SimulatedMetaDataRecord) metaDataRecords.get(j);

            if(!withTimeSeries) simulatedMetaDataRecord.clearTimeSeriesList();
            if(!withStates) simulatedMetaDataRecord.clearStatesList();
            if(!withModifiers) simulatedMetaDataRecord.clearModifiersList();
            if(!withReports) simulatedMetaDataRecord.clearReportsList();

            // Null paths are skipped, and a malformed URL is logged and skipped rather than ending
            // the call, so the result may be partial.
            for (String file : simulatedMetaDataRecord.getRelativeUrls()) {
                if (file == null) continue;
                try {
                    urls.add(new URL(baseURLFileServer + "/" + file));
                } catch (MalformedURLException e) {
                    log.warn("Error: Invalid URL for simulated data " + baseURLFileServer + "/" + file);
                }
            }
        }

        URL[] result = new URL[urls.size()];
        return urls.toArray(result);
    }

    public Event[] readEvents(String areaId, String event, String source, ArchiveEventType type, long startTime, long endTime, boolean forIngest) {

        return eventCatalogue.readEvents(areaId, event, source, type, startTime, endTime, forIngest);

    }

    public ParameterLocationResponse getLocationsAndParameters(String areaId, long startTime, long endTime) {
        // The search client is given no third filter argument (null).
        return elasticSearchClient.parseLocationsAndParameters(new Period(startTime, endTime), areaId, null);
    }

    /**
     * Any failure while downloading or parsing the config is logged and turned into false.
     * archiveConfig then keeps its previous value, which is null if no load has succeeded.
     */
    public boolean loadConfigFromArchiveServer() {
        try {
            downloadConfigFileFromServer(archiveWebservice + "/config");
            return true;
        } catch (Exception e) {
            log.error("Error when trying to download the config file from the server with the following url:" + archiveWebservice + "/config. The following error occurred:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Creates Config under the work folder and fetches the fixed set of XML files into it; the
     * external-storage file is fetched only when downloadNetcdfStorageConfig was set at
     * construction. All files must be on disk before ArchiveConfig reads the directory, and the
     * event types are passed to the catalogue only after parsing succeeds.
     */
    private void downloadConfigFileFromServer(String baseUrl) throws Exception {
        File configDirectory = new File(workFolder, "Config");

        if (!configDirectory.exists()) {
            Files.createDirectories(configDirectory.toPath());
        }
        ArchiveUtil.downloadConfigFile(baseUrl, configDirectory, "Areas.xml");
        ArchiveUtil.downloadConfigFile(baseUrl, configDirectory, "Sources.xml");
        ArchiveUtil.downloadConfigFile(baseUrl, configDirectory, "EventTypes.xml");
        ArchiveUtil.downloadConfigFile(baseUrl, configDirectory, "DataTypeInfo.xml");
        if (downloadNetcdfStorageConfig) {
            ArchiveUtil.downloadConfigFile(baseUrl, configDirectory, "ExternalStorages.xml");
        }
        archiveConfig = new ArchiveConfig(configDirectory);
        eventCatalogue.setArchiveEventTypes(archiveConfig.getArchiveEventTypes());
    }

    /**
     * Needs a loaded config: archiveConfig stays null until loadConfigFromArchiveServer or
     * getArchiveConfig has succeeded. Events are downloaded one area at a time, and an exception
     * for one area stops the rest.
     */
    public void downloadEvents() throws Exception {

        for (Area area : archiveConfig.getAreas().toArray()) {
            eventCatalogue.downloadEventsFromServer(area.getAreaId(), archiveWebservice);
        }

    }

    public void downloadEvents(String areaId) throws Exception {
        eventCatalogue.downloadEventsFromServer(areaId, archiveWebservice);
    }

    public void uploadEvents() throws IOException {
        eventCatalogue.uploadEvents(archiveWebservice);
    }

    public void addEvent(Event event) {
        eventCatalogue.addEvent(event);
    }

    public static void updateEvent(String areaId, String sourceId, long from, long to, String comment, String[] attributeNames, String[] attributeValues, Event event) throws IOException {
        EventCatalogue.updateEvent(areaId, sourceId, from, to, comment, attributeNames, attributeValues, event);
    }

    /**
     * Sums the record sizes as floats and converts bytes to mebibytes. For example, three records
     * of 1,048,576 bytes each give 3.0. Float addition can lose precision on very large totals.
     */
    public float getTotalFileSize(String areaId, MetaDataType type, long from, long to) {
        List<MetaDataRecord> metaDataRecords = searchForMetaData(areaId, type, from, to, null, null, Collections.emptyMap());

        float totalSize = 0;
        for (MetaDataRecord record : metaDataRecords) {
            totalSize = totalSize + (float) record.getFileSize();
        }

        return totalSize / 1024 / 1024;
    }

    public static void deActivateEvent(Event event) {
        EventCatalogue.deactivate(event);
    }

    public boolean containsChangedEvents() {
        return eventCatalogue.isContainsChangedEvents();
    }

    public void clearDownloadedEvents() throws IOException {
        eventCatalogue.clearDownloadedEvents();
    }

    public void loadEvents() throws IOException {
        eventCatalogue.loadEvents();
    }

    public void downloadAttachments(Event[] eventsForArea, File eventsFolder) {
        eventCatalogue.downloadAttachment(eventsForArea, archiveWebservice, eventsFolder);

    }

    public void downloadData(String file, File netCdfFile) {
        // Backslashes in the relative path become forward slashes, so "a\b.nc" becomes the file
        // server base plus "/a/b.nc". A malformed result is rethrown as RuntimeException.
        String completeUrl = getBaseURLFileServer()+ "/" + file.replace("\\", "/");
        URL url;
        try {
            url = new URL(completeUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        ArchiveUtil.download(url, baseURLFileServer, netCdfFile);
    }

    public void downloadData(URL url, File destinationDirectory) {
        ArchiveUtil.download(url, baseURLFileServer, destinationDirectory);
    }

    /**
     * Returns null until some earlier request got a 200 response, because connected is only set
     * inside handleUrlRequest. The status JSON is mapped onto ArchiveStatus with Jackson.
     */
    public ArchiveStatus getArchiveStatus() throws IOException {
        if (!connected.get()) {
            return null;
        } else {
            return objectMapper.readValue(readText(archiveWebservice + "/archive/status"), ArchiveStatus.class);
        }
    }

    /**
     * Loads the config lazily on the first call while connected. On a failed load it returns null
     * and leaves archiveConfig unset, so the next call tries the download again.
     */
    public ArchiveConfig getArchiveConfig() {
        if (!connected.get()) {
            return null;
        } else {
            if (archiveConfig == null) {
                if (!loadConfigFromArchiveServer()) {
                    return null;
                }
            }
            return archiveConfig;
        }
    }

    /**
     * Asks for observed records filtered by the threshold with an empty source set, then checks
     * each record's crossings again before using it. Periods are grouped by the record's area id:
     * records for areas A, A and B give {A: [p1, p2], B: [p3]}.
     */
    public Map<String, ArrayList<Period>> getThresholdPeriods(String areaId, String threshold, long startTime, long endTime) {
        HashMap<String, ArrayList<Period>> result = new HashMap<>();
        Period period = new Period(startTime, endTime);
        ArrayList<MetaDataRecord> metaDataRecords = elasticSearchClient.getObservedMetaDataRecordsFromOpenArchive(period, areaId, new HashSet<>(), threshold);
        for (MetaDataRecord metaDataRecord : metaDataRecords) {
            ObservedMetaDataRecord observedMetaDataRecord = (ObservedMetaDataRecord) metaDataRecord;
            ArrayList<String> thresholdCrossings = observedMetaDataRecord.getThresholdCrossings();
            if(!thresholdCrossings.contains(threshold)) {
                continue;
            }
            // The period variable is reused here to hold each record's own start and end rather
            // than the query window.
            period = new Period(observedMetaDataRecord.getStartTime(), observedMetaDataRecord.getEndTime());
            // Creates the area's list on first sight so that the following add always finds one.
            result.computeIfAbsent(observedMetaDataRecord.getAreaId(), (k)-> new ArrayList<>());
            result.get(observedMetaDataRecord.getAreaId()).add(period);
        }
        return result;
    }

    public String getBaseURLFileServer() {
        return baseURLFileServer;
    }
}
