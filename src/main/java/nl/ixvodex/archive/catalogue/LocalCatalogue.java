/*
 * Serves the catalogue operations from folders on the local file system instead of a remote
 * metadata service. Event operations are passed to an EventCatalogue built from the work folder.
 * Data lookups scan in-memory lists of simulation and NetCDF metadata and return file URLs
 * resolved against each metadata file's folder. load() must run before queries: it walks the data
 * folders, loads events, then reads the ArchiveConfig and hands its event types to the event
 * catalogue. A few search methods are stubs that return zero or throw
 * UnsupportedOperationException.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.archive.server.events.EventsImporter;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.XmlUtils;

import org.apache.log4j.Logger;

/**
 * Catalogue that reads local data without geonetwork.
 */
public class LocalCatalogue implements Catalogue {
    private static final Logger log = Logger.getLogger(LocalCatalogue.class.getName());

    /**
     * Roots that loadData walks recursively and that downloadData uses to compute relative paths;
     * the constructor replaces this list with the caller's list rather than copying it.
     */
    private ArrayList<File> dataFolders = new ArrayList<>();
    private EventCatalogue eventCatalogue = null;

    private ArrayList<SimulationMetaData> forecasts = new ArrayList<>();
    private ArrayList<NetcdfMetaData> externalForecasts = new ArrayList<>();
    private ArrayList<NetcdfMetaData> observations = new ArrayList<>();
    private ArrayList<MessagesMetaData> messages = new ArrayList<>();
    private ArrayList<RatingCurvesMetaData> ratingCurves = new ArrayList<>();
    private ArrayList<ConfigMetaData> configs = new ArrayList<>();

    /**
     * Root for event files and attachments, laid out as one subfolder per area id; used by
     * download, upload and attachment lookups.
     */
    private File eventsFolder = null;
    private File configFolder = null;

    private ArchiveConfig archiveConfig = null;

    public LocalCatalogue(File workFolder, File eventsFolder, ArrayList<File> dataFolders, File configFolder) {
        this.eventsFolder = eventsFolder;
        this.eventCatalogue = new EventCatalogue(workFolder);
        this.dataFolders = dataFolders;
        this.configFolder = configFolder;
    }
    
    // --------------------------------------------------------------------
    //   Stuff that is not implemented
    // --------------------------------------------------------------------

    @Override
    public int countFiles(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime) {
        // Always reports zero files, whatever filter is given.
        return 0;
    }

    @Override
    public List<MetaDataRecord> searchForMetaData(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime, String parameters) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public float getTotalFileSize(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public URL[] searchForURLsInArchive(String areaId, GeoNetworkMetaDataWrapper.MetaDataTypes dataType, long startTime, long stopTime) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    // --------------------------------------------------------------------
    //   Super simple methods
    // --------------------------------------------------------------------

    @Override
    public File getEventsFolder() {
        // Taken from the event catalogue, not from the eventsFolder field passed to the
        // constructor.
        return eventCatalogue.getEventsFolder();
    }
    
    @Override
    public void downloadEvents(String areaId) throws Exception {
        eventCatalogue.downloadEventsFromLocalFolder(areaId, eventsFolder);
    }
    
    @Override
    public void uploadEvents() throws Exception {
        // Both temporary folders are freshly created on each call, so uploads never share staging
        // state.
        File dummyUploadFolder = Files.createTempDirectory("upload").toFile();
        File dummyBackupFolder = Files.createTempDirectory("backup").toFile();
        // Events are moved into the staging folder first; the importer then reads from it and
        // merges into eventsFolder, writing backups under the "tmp" child of the backup folder.
        eventCatalogue.moveEventsToUploadFolder(dummyUploadFolder);
        EventsImporter eventsImporter = new EventsImporter();
        eventsImporter.importEvents(eventsFolder, dummyUploadFolder, new File(dummyBackupFolder, "tmp"));
    }
    
    @Override public URL[] readForecasts(String areaId, long startTime, long stopTime, boolean timeSeries, boolean states, boolean modifiers, boolean reports) {
        Period searchPeriod = new Period(startTime, stopTime);
        // A set removes duplicates, so a file referenced twice by one forecast or shared by two
        // forecasts is returned once; the result order is unspecified.
        Set<URL> urls = new HashSet<>();
        for (SimulationMetaData simulationMetaData : forecasts) {
            // Forecasts outside the area or the search window are skipped entirely, including
            // their metadata and run info files.
            if (! simulationMetaData.isPartOf(areaId, searchPeriod)) {
                continue;
            }
            // Every relative path in the metadata is resolved against the folder holding its
            // metadata file; for example, "output/ts.nc" under /data/run1 becomes
            // /data/run1/output/ts.nc.
            File baseFolder = simulationMetaData.getMetaDataFile().getParentFile();
            try {
                // The metadata and run info files of a matching forecast are always returned, even
                // when all four content flags are false.
                urls.add(simulationMetaData.getMetaDataFile().toURI().toURL());
                urls.add(simulationMetaData.getRunInfoFile().toURI().toURL());
                if (timeSeries) {
                    for (int i = 0 ; i < simulationMetaData.netcdfFileCount() ; i++) {
                        NetcdfContent netcdfContent = simulationMetaData.getNetcdf(i);
                        String relativeFile = netcdfContent.getUrl();
                        urls.add(new File(baseFolder, relativeFile).toURI().toURL());
                    }
                }
                if (states) {
                    for (int i = 0 ; i < simulationMetaData.statesFileCount() ; i++) {
                        String relativeFile = simulationMetaData.getRelativeStatesPath(i);
                        urls.add(new File(baseFolder, relativeFile).toURI().toURL());
                    }
                }
                if (modifiers) {
                    for (int i = 0 ; i < simulationMetaData.modifierFileCount() ; i++) {
                        String relativeFile = simulationMetaData.getRelativeModifierPath(i);
                        urls.add(new File(baseFolder, relativeFile).toURI().toURL());
                    }
                }
                if (reports) {
                    for (int i = 0 ; i < simulationMetaData.reportsFileCount() ; i++) {
                        String relativeFile = simulationMetaData.getRelativeReportsPath(i);
                        urls.add(new File(baseFolder, relativeFile).toURI().toURL());
                    }
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    @Override
    public Event[] readEvents(String name, String description, String areaId, ArchiveEventType eventType, long startTime, long stopTime, boolean deactivatedEvents) {
        return eventCatalogue.readEvents(name, description, areaId, eventType, startTime, stopTime, deactivatedEvents);
    }

    // --------------------------------------------------------------------
    //   Load all metadata from disk
    // --------------------------------------------------------------------
    
    private void loadData() {
        // Each root is scanned independently, so a root that cannot be listed does not stop the
        // others.
        for (File dataFolder : dataFolders) {
            loadData(dataFolder);
        }
    }

    @Override public Map<String, Set<String>> getLocationsAndParameters(String areaId, long start, long stop) {
        final Period period = new Period(start, stop);
        // Keys are parameter ids and values are the union of locations reporting that parameter.
        // For example, one file with rain at A and B plus another with rain at B and C yields rain
        // mapped to {A, B, C}.
        final Map<String, Set<String>> locationsAndParameters = new HashMap<>();
        for (int i = 0; i < observations.size(); i++) {
            NetcdfMetaData netcdfMetaData = observations.get(i);

            for (int j = 0; j < netcdfMetaData.netcdfFileCount(); j++) {
                final NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(j);

                // Only NetCDF files that match both the area and the period contribute; other
                // files in the same metadata entry are ignored.
                if (netcdfContent.isPartOf(areaId, period)) {

                    final Set<String> parameters = netcdfContent.getParameters();
                    for (String parameter : parameters) {
                        // Locations are requested for one parameter at a time so each set is
                        // attributed to exactly that parameter.
                        final Set<String> locations = netcdfContent.getLocations(new String[]{parameter});

                        if (!locationsAndParameters.containsKey(parameter)) {
                            final Set<String> newLocationsSet = new HashSet<String>();
                            locationsAndParameters.put(parameter, newLocationsSet);
                        }
                        locationsAndParameters.get(parameter).addAll(locations);
                    }
                }
            }
        }
        return locationsAndParameters;
    }
    
    /**
     * Load from disk (recursively)
     */
    private void loadData(File dir) {
        // listFiles returns null for unreadable paths or non-directories; such entries are skipped
        // silently.
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A directory qualifies only if metaData.xml is its direct child; the schema name is
            // then read from that file's XML.
            if (file.isDirectory() && hasMetaDataFile(file)) {
                // Directory with metaData file found.
                try {
                    // Read the schema name of the metaData file
                    final File metaDataFile = new File(file, "metaData.xml");
                    String schemaName;
                    try (InputStream inputStream = FileUtils.newBufferedInputStream(metaDataFile)) {
                        schemaName = XmlUtils.getSchemaName(inputStream);
                    }
                } catch (Exception e) {
                    log.error("Unable to load metadata file from directory:" + file, e);
                }
            }
            // Recursion also enters directories that contain a metadata file, so nested metadata
            // folders are found as well.
            if (file.isDirectory()) {
                loadData(file);
            }
        }
    }
    
    private static boolean hasMetaDataFile(File dir) {
        // Only direct children are checked, and the name must match "metaData.xml" exactly,
        // including case; an unreadable directory counts as having none.
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().equals("metaData.xml")) {
                return true;
            }
        }
        return false;
    }
    
    @Override public boolean load() {
        // Data is scanned before events and configuration; a failure in either of the later steps
        // is rethrown unchecked, so a normal return is always true.
        loadData();
        
        try {
            eventCatalogue.loadEvents();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            archiveConfig = new ArchiveConfig(configFolder);
            // Event types come from the configuration folder and must be set after events are
            // loaded.
            eventCatalogue.setArchiveEventTypes(archiveConfig.getArchiveEventTypes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The counts reflect whatever the metadata lists hold after the scan.
        log.info("Loaded " + observations.size() + " observations metadata files");
        log.info("Loaded " + externalForecasts.size() + " external forecasts metadata files");
        log.info("Loaded " + forecasts.size() + " forecast metadata files");
        log.info("Loaded " + messages.size() + " messages metadata files");
        log.info("Loaded " + ratingCurves.size() + " ratingcurves metadata files");
        return true;
    }

    @Override public void addEvent(Event event) {
        eventCatalogue.addEvent(event);
    }
    
    @Override public void updateEvent(String name, String description, long startTime, long stopTime, String eventTypeId, String[] parameterIds, String[] locationIds, Event event) throws IOException
    {
        // Update and deactivation go through static EventCatalogue methods that act on the given
        // Event object, not on this catalogue's eventCatalogue instance.
        EventCatalogue.updateEvent(name, description, startTime, stopTime, eventTypeId, parameterIds, locationIds, event);
    }

    @Override public void deActiveEvent(Event event) {
        EventCatalogue.deactivate(event);
    }
    
    @Override public boolean containsChangedEvents() {
        return eventCatalogue.isContainsChangedEvents();
    }
    
    /**
     * Sums file sizes in mebibytes as a float; for example, a 3,145,728-byte file adds 3.0. A URL
     * that cannot be turned into a URI aborts the sum.
     */
    private static float getSize(URL[] metaDataFiles) {
        float size = 0;
        for (URL metaData : metaDataFiles) {
            File file;
            try {
                file = new File(metaData.toURI());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            // File.length() returns 0 for a missing file, so absent files add nothing.
            size += file.length() / (1024f * 1024f);
        }
        return size;
    }

    @Override
    public void clearDownloadedEvents() throws IOException {
        eventCatalogue.clearDownloadedEvents();
    }
    
    @Override
    public void loadEvents() throws IOException {
        eventCatalogue.loadEvents();
    }

    @Override
    public void downloadData(URL url, File downloadFolder) {
        // Find out to which file it refers
        File file;
        try {
            // Only URLs that map to a local file can be handled; any other URL is logged and the
            // call returns without copying.
            file = new File(url.toURI());
        } catch (URISyntaxException e) {
            log.error("error when downloading file:" + url, e);
            return;
        }
        
        // Check to which dataFolder this relates and what the file path relative to this folder is
        for (File dataFolder : dataFolders) {
            File relativeFile = getRelativeFile(file, dataFolder);
            if (relativeFile != null) {
                try {
                    // The copy keeps the file's path relative to its data folder; for example,
                    // /data/run1/a.nc under root /data lands at downloadFolder/run1/a.nc.
                    final File localFile = new File(downloadFolder, relativeFile.getPath());
                    // Parent directories are created first so the copy can write into nested
                    // paths.
                    Files.createDirectories(localFile.getParentFile().toPath());
                    FileUtils.copy(file, localFile);
                    log.info("Downloaded file " + file + " to " + localFile);
                } catch (IOException e) {
                    log.error("error when downloading file " + url, e);
                }
                // Returning here ensures a file is copied at most once, even if several data
                // folders would match.
                return;
            }
        }
    }
    
    /**
     * Return the relative path of the file with respect to rootDir, if the file is not inside
     * rootDir null is returned.
     */
    public static File getRelativeFile(File file, File rootDir) {
        if (file == null) {
            return null;
        }
        if (rootDir == null) {
            return null;
        }
        // A relative file is returned unchanged, without being compared against rootDir.
        if (! file.isAbsolute()) {
            return file;
        }
        String rootPath = rootDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        // The check is a string prefix test on absolute paths, up to a separator, so /data2 is not
        // inside /data. The returned path keeps the leading separator, e.g. root /data and file
        // /data/x/y.nc give "/x/y.nc", which new File(parent, child) still resolves below the parent.
        if (filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
            String relativePath = filePath.substring(rootPath.length());
            return new File(relativePath);
        }
        return null;
    }

    @Override public URL[] getAttachmentsEvent(Event[] events) {
        final ArrayList<URL> list = new ArrayList<URL>();
        for (Event event : events) {
            // Events whose attachment list is null add nothing, not even their own event file.
            if(event.getAttachments() != null){
                // The event file is looked up by name in the area's subfolder of eventsFolder,
                // whatever folder the event's own File points to.
                String absolutePathEventFile = eventsFolder.getAbsolutePath() + File.separator + event.getAreaId() + File.separator + event.getFile().getName();
                try {
                    File eventFile = new File(absolutePathEventFile);
                    list.add(eventFile.toURI().toURL());
                } catch(MalformedURLException e) {
                    log.error("Malformed url, attachment will not be downloaded:" + absolutePathEventFile, e);
                }
                // Attachment names are treated as file names inside the same area subfolder; a URL
                // that fails to build is logged and only that entry is skipped.
                for (String attachment : event.getAttachments()) {
                    String absolutePathAttachmentFile = eventsFolder.getAbsolutePath() + File.separator + event.getAreaId() + File.separator + attachment;
                    try {
                        File file = new File(absolutePathAttachmentFile);
                        list.add(file.toURI().toURL());
                    } catch(MalformedURLException e) {
                        log.error("Malformed url, attachment will not be downloaded:" + absolutePathAttachmentFile, e);
                    }
                }
            }
        }
        return list.toArray(new URL[list.size()]);
    }

    @Override public ArchiveConfig getArchiveConfig() {
        // Null until load() has read the configuration.
        return archiveConfig;
    }

    @Override public Period[] getThresholdPeriods(String areaIds, String thresholdCrossing, long startTime, long stopTime) {
        final Period period = new Period(startTime, stopTime);
        final ArrayList<Period> periods = new ArrayList<>();
        for (NetcdfMetaData netcdfMetaData : observations) {
            for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
                NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(i);

                // A file contributes its own whole period when it matches the area ids and window
                // and reports the threshold crossing; periods are neither merged nor clipped to
                // the window.
                if (netcdfContent.isPartOf(areaIds, period) && netcdfContent.isThresholdCrossed(thresholdCrossing)) {
                    periods.add(netcdfContent.getPeriod());
                }
            }
        }

        return periods.toArray(new Period[periods.size()]);
    }

    @Override
    public String getBaseURLFileServer() { // There is no file server in local application.
        // Returns the parent path of the config folder as a plain string, or null if that folder
        // has no parent.
        return configFolder.getParent();
    }
}
