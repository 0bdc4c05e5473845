/*
 * Copies the files of every event whose configured event type is marked historical into an export
 * folder and, for events still active, downloads their observed time series next to them. main
 * checks the single config-file argument, sets up logging and hands over to run. run reads the
 * archive server config, checks that the events and export folders exist, and builds a CSW
 * catalogue client and the archive config. exportHistoricalEvents then loads the events, filters
 * them by event type and does the copying and downloading.
 */
package nl.ixvodex.archive.server.events;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.csw.client.CswArchiveClient;
import nl.ixvodex.archive.harvest.UserPassword;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveLogUtil;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.fews.castor.archive.ArchiveEventsComplexType;
import nl.ixvodex.fews.castor.archive.ArchiveServerComplexType;
import nl.ixvodex.fews.castor.archive.CatalogueComplexType;
import nl.ixvodex.fews.castor.archive.GeonetworkCatalogueComplexType;
import nl.ixvodex.util.FileUtils;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HistoricalEventsExporter {

    private static final Logger log = Logger.getLogger(HistoricalEventsExporter.class.getName());

    /**
     * Only static entry points are used, so instances are never created.
     */
    private HistoricalEventsExporter() {
    }

    public static void main(final String[] args) {
        if (args.length != 1) {
            log.error("The module requires 1 argument!");
            return;
        }
        // Making the path absolute means later messages, the logging setup and unmarshalling all
        // see the full path, even when a relative path was given.
        File configFile = new File(args[0]).getAbsoluteFile();

        if (!configFile.exists()) {
            // Logging is not yet initialised at this point, so the message goes to standard error.
            System.err.println("Config file not found");
            return;
        }

        // Logging is set up from the config file under the "log.file.path" key, so it must happen
        // before run, which logs from its first line.
        ArchiveLogUtil.initLogging(configFile, HistoricalEventsExporter.class, "log.file.path");

        run(configFile);

        // Shuts log4j down so its appenders are flushed and closed before the JVM exits.
        LogManager.shutdown();
    }

    /**
     * Can be called directly, bypassing main's argument check; it returns early after logging an
     * error when the config or a required folder is missing.
     */
    public static void run(File configFile) {
        log.info("HistoricalEventsExporter started");

        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(configFile));
        } catch (FileNotFoundException e) {
            log.error("Config file " + configFile + " is not found", e);
            return;
        }
        try {
            // Parses the whole archive server configuration; the events, catalogue, configuration
            // and data source sections below are all read from this one object.
            ArchiveServerComplexType archiveServerComplexType = ArchiveCastorUtils.unmarshal(reader, configFile.getPath(),
                    ArchiveServerComplexType.class);

            ArchiveEventsComplexType archiveEventsComplexType = archiveServerComplexType.getEvents();
            File eventsFolder = new File(archiveEventsComplexType.getEventsFolder());

            // Without the events folder there is nothing to export, so the run stops here.
            if (!eventsFolder.exists()) {
                log.error("Event file " + eventsFolder + " not found");
                return;
            }


            File exportFolderHistoricalEvents = new File(archiveEventsComplexType.getExportFolderHistoricalEvent());

            // The export folder is not created here; it must already exist.
            if (!exportFolderHistoricalEvents.exists()) {
                log.error("Export folder " + exportFolderHistoricalEvents + " not found");
                return;
            }

            CatalogueComplexType catalogueComplexType = archiveServerComplexType.getCatalogue();
            GeonetworkCatalogueComplexType geoNetwork = catalogueComplexType.getGeonetwork();
            // The GeoNetwork user-and-password setting is split into user and password for the CSW
            // client.
            UserPassword userPassword = ArchiveUtil.getUserPassword(geoNetwork.getUserAndPassword());
            String baseURL = geoNetwork.getBaseUrl();
            // The CSW endpoint is the GeoNetwork base URL with "/csw" appended, so a base URL
            // ending in /geonetwork gives .../geonetwork/csw.
            CswArchiveClient cswArchiveClient = new CswArchiveClient(baseURL + "/csw",
                    userPassword.getUser(), userPassword.getPassword());

            File configFolder = new File(archiveServerComplexType.getConfiguration().getConfigurationFolder());

            // The archive config built from the configuration folder supplies the event types used
            // to pick out historical events.
            ArchiveConfig archiveConfig = new ArchiveConfig(configFolder);

            exportHistoricalEvents(eventsFolder, archiveServerComplexType.getDataSource().getBaseUrlFileServer(),
                    exportFolderHistoricalEvents, cswArchiveClient, archiveConfig.getArchiveEventTypes());

        } catch (IOException e) {
            // Every IOException of the run ends up here, including ones from copying and
            // downloading, so one failing event stops the export of the events after it. Only the
            // message is logged, not the stack trace.
            log.error("Error when trying to unmarshall configfile: " + e.getMessage());
        }
    }

    /**
     * Works in two passes: it first collects the events whose type is configured and historical,
     * then exports each one.
     */
    private static void exportHistoricalEvents(File eventsFolder, String baseURLFileServer,
                                               File downloadFolderHistoricalEvents, CswArchiveClient cswArchiveClient,
                                               ArchiveEventTypes archiveEventTypes) throws IOException {
        EventsLoader eventsLoader = new EventsLoader();
        eventsLoader.loadEvents(eventsFolder, false, true);

        Set<Event> events = eventsLoader.getEvents();
        ArrayList<Event> historicalEvents = new ArrayList<>();
        for (Event event : events) {
            // The event's type id is looked up in the configured event types; an unknown id gives
            // null.
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if (archiveEventType == null) {
                // Events with an unconfigured type are logged and left out instead of stopping the
                // export.
                log.warn("Event " + event.getId() + " has an event type that is not configured: " + event.getArchiveEventTypeId());
                continue;
            }
            if (!archiveEventType.isHistoricalEvent()) continue;

            historicalEvents.add(event);
        }

        log.info("Found " + historicalEvents.size() + " events to export");

        for(Event event : historicalEvents) {
            log.info("Start export of event:" + event.getId() + " with name:" + event.getName() +
                            " for area:" + event.getAreaId() + " this event is active(true/false):" + event.isActive());
            // The copy keeps the event file's own name, so an earlier file of the same name in the
            // export folder is the copy target again.
            File target = new File(downloadFolderHistoricalEvents, event.getFile().getName());

            // The copy happens before the active check, so inactive events still get their event
            // file exported.
            FileUtils.copy(event.getFile(), target);

            if (!event.isActive()) {
                log.info("This event is not active anymore, only the event file will be exported");
                continue;
            }

            // Each active event gets its own subfolder, named after the copied file via
            // FileUtils.getNameWithoutExt, which receives its downloaded time series.
            File downloadDir = new File(downloadFolderHistoricalEvents, FileUtils.getNameWithoutExt(target));
            ArchiveUtil.createFolder(downloadDir);

            // Asks the catalogue for the URLs of the observed time series that belong to this
            // event.
            URL[] urls = cswArchiveClient.getMetaDataObservedTimeSeries(event);

            for (URL url : urls) {
                // Each URL is downloaded into the event's subfolder, using the file server base
                // URL from the data source config.
                ArchiveUtil.download(url, baseURLFileServer,null, downloadDir);
            }


        }

    }


}
