/*
 * Command-line tool that reads a data-management config and applies life-time rules to the
 * archive. main validates the single argument, starts logging, unmarshals the config and refuses
 * an output file that is an existing directory. analyseArchive checks the events and archive
 * configuration folders, loads the archive config and all events, builds the Rules from the config
 * and event types, and applies them to the loaded events. Failures in analysis are logged and the
 * finishing log line still runs; an IOException while reading the config leaves main directly.
 */
package nl.ixvodex.archive.server.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveLogUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.fews.castor.archive.DataManagementComplexType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DataManagementTool {
    private static final Logger log = Logger.getLogger(DataManagementTool.class.getName());
    
    /**
     * One shared formatter, used only for the start and finish times in the log.
     */
    private static SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("dd-MM-yyyy");

    private DataManagementTool() {
    }

    public static void main(final String[] args) throws IOException {

        // Uses standard output because logging cannot be set up without a config file.
        if (args.length !=1) {
            System.out.println("Usage DataManagementTool configFile");
            return;
        }

        final File configFile = new File(args[0]).getAbsoluteFile();

        if (configFile.exists()) {
            System.out.println("Config file found.");
        } else {
            System.err.println("Config File not found, exiting program");
            return;
        }

        // Logging is initialised from the config file itself, so the log messages below go to the
        // configured log file.
        ArchiveLogUtil.initLogging(configFile, DataManagementTool.class, "log.file.path");
        
        log.info("Data management tool started at:" + simpleDateFormat.format(new Date()));
      
        BufferedReader reader = new BufferedReader(new FileReader(configFile));
        
        // The config file is parsed straight into the data-management section, which holds every
        // folder and rule setting used below.
        DataManagementComplexType dataManagementComplexType = ArchiveCastorUtils.unmarshal(reader, configFile.getPath(),
                DataManagementComplexType.class);

        File outputFile = new File(dataManagementComplexType.getOutputFile());
        // Only an existing directory is rejected; a missing output file is accepted.
        if ((outputFile.exists()) && (outputFile.isDirectory())) {
            log.error("Choose another output file name, the outfile is a directory");
            System.err.println("Choose another output file name, the outfile is a directory: " + outputFile);
            return;
        }

        // Catching every exception keeps the finishing log line and the log4j shutdown reachable
        // even when the analysis fails.
        try {
            // Analyse the archive
            analyseArchive(dataManagementComplexType);
        } catch (Exception e) {
            log.error("An error occurred while executing the data management tool", e);
        }
        
        log.info("Data management tool finished at:" + simpleDateFormat.format(new Date()));
        
        LogManager.shutdown();

    }

    /**
     * Public so the analysis can be run with an already unmarshalled config. It returns after
     * logging an error if either folder is missing.
     */
    public static void analyseArchive(DataManagementComplexType dataManagementComplexType) throws IOException {
        String eventsString = dataManagementComplexType.getEventsFolder();
        File eventsFolder = new File(eventsString);
        
        if (! eventsFolder.exists()) { 
            log.error("Events folder " + eventsFolder + " does not exists");
            return;
        }
        String archiveConfigString = dataManagementComplexType.getArchiveConfigFolder();
        File configFolder = new File(archiveConfigString);
        
        if (! configFolder.exists()) { 
            log.error("config folder " + configFolder + " does not exists");
            return;
        }

        // The same archive config supplies the event types both for building the rules and for
        // applying them to the events.
        ArchiveConfig archiveConfig = new ArchiveConfig(configFolder);

        EventsLoader eventsLoader = new EventsLoader();
        eventsLoader.loadEvents(eventsFolder, false, false);
        Set<Event> events = eventsLoader.getEvents();
        // The events are loaded before the rules are applied, so data sets that belong to an event
        // can be recognised while the archive is walked.
        log.info("Finished loading the events, " + events.size() + " events were loaded");

        // Begin creating rules
        Rules rules = Rules.createFromCastor(dataManagementComplexType, archiveConfig.getArchiveEventTypes());
        log.info("Finished created the life time rules");

        // apply the rules
        rules.applyRules(events, archiveConfig.getArchiveEventTypes());



    }
}
