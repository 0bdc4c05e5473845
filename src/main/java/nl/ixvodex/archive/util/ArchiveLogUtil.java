/*
 * Points log4j at per-tool log files in a logs folder beside the configuration. It defines fixed
 * log file names, publishes their full paths as system properties, then loads a log4j XML
 * configuration, preferring one named after the calling class. The properties are set before log4j
 * reads the XML so that the configuration can refer to them by property name; configuring first
 * would leave those references unresolved.
 */
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public final class ArchiveLogUtil {

    private static final Logger log = Logger.getLogger(ArchiveLogUtil.class.getName());

    /**
     * These names feed both getLogFiles and initSystemPropertiesForLog4J; a new name must be added
     * to both to be listed and to get a property.
     */
    public static final String FILE_SWEEPER_LOG = "ArchiveFileSweeper.txt";
    public static final String HARVESTER_LOG = "HarvestRunner.txt";
    public static final String INTERNAL_HARVESTER_LOG = "InternalHarvestRunner.txt";
    public static final String CLEAR_CATALOG_LOG = "ClearCatalogue.txt";
    public static final String CLEAR_INTERNAL_CATALOG_LOG = "ClearInternalCatalogue.txt";
    public static final String ARCHIVE_METADATA_UPDATER_LOG = "MetaDataUpdater.txt";
    public static final String EXPORT_HISTORICAL_EVENTS_LOG = "HistoricalEventsExporter.txt";
    public static final String ARCHIVE_TASK_RUN_LOG = "ArchiveTaskRunLog.txt";

    private ArchiveLogUtil() {
    }

    /**
     * Returns a fresh array on each call, so a caller can change it without affecting others.
     */
    public static String[] getLogFiles() {
        return new String[] { FILE_SWEEPER_LOG, HARVESTER_LOG, INTERNAL_HARVESTER_LOG, CLEAR_CATALOG_LOG,
            CLEAR_INTERNAL_CATALOG_LOG, ARCHIVE_METADATA_UPDATER_LOG,
            EXPORT_HISTORICAL_EVENTS_LOG, ARCHIVE_TASK_RUN_LOG };
    }

    /**
     * Get the log4j config file and call initLogging.
     *
     * @param configFile the config file, indicating the folder to get the log4j config file from.
     */
    public static void initLogging(File configFile, Class clazz, String systemPropertyFileVariableName) {
        // Properties for every tool log are set first, each resolving to the config folder's logs
        // subfolder plus the file name.
        ArchiveLogUtil.initSystemPropertiesForLog4J(configFile.getParentFile());
        // A class-specific config wins: for a class named Foo, Log4jConfig-Foo.xml is tried first,
        // then the shared Log4jConfig.xml.
        File logFile = new File(configFile.getParent(), "Log4jConfig-" + clazz.getSimpleName() + ".xml");
        if (!logFile.exists()) {
            logFile = new File(configFile.getParent(), "Log4jConfig.xml");
        }

        if (logFile.exists()) {
            // The caller's own log becomes its simple class name plus .txt in the logs folder,
            // exposed under systemPropertyFileVariableName.
            final String filename = clazz.getSimpleName() + ".txt";
            try {
                ArchiveLogUtil.initLogging(logFile.getAbsolutePath(), filename, systemPropertyFileVariableName);
            } catch (IOException e) {
                // A configuration failure is rethrown unchecked, so callers need not handle
                // IOException.
                throw new RuntimeException(String.format("Error initializing log file %s: %s", filename, e
                    .getMessage()));
            }
        } else {
            // Without any config file log4j is left as it was, though the system properties above
            // have already been set.
            log.info(String.format("No log4jConfig found in directory %s. Will not attempt initialize logging.",
                    configFile.getParentFile().getAbsolutePath()));
        }
    }

    /**
     * Initialize log4j.
     * Uses the loggerFileName to create a log file in the folder '/logs' (which is created if it does not exist).
     * @param log4jConfigFilePath the path to the log4j config file
     * @param loggerFileName the name of the log file
     * @param systemPropertyFileVariableName the name of the system property to set to the value of the created
     *                                       log file.
     * @throws IOException if a problem occurs while initializing
     */
    public static void initLogging(String log4jConfigFilePath, String loggerFileName, String systemPropertyFileVariableName)
        throws IOException {
        // The logs folder sits next to the config file; mkdir creates one level only, and a
        // failure is reported on standard output because log4j is not yet configured, after which
        // setup continues.
        File logFilesDir = new File(new File(log4jConfigFilePath).getParent() + File.separator + "logs");
        if (!logFilesDir.exists()) {
            if (!logFilesDir.mkdir()) {
                System.out.println("Failed to create log file directory " + logFilesDir.getAbsolutePath());
            }
        }

        // This property is set even when the config file turns out to be missing just below.
        System.setProperty(systemPropertyFileVariableName, logFilesDir.getAbsolutePath() + File.separator + loggerFileName);

        final DOMConfigurator domConfigurator = new DOMConfigurator();
        if (!new File(log4jConfigFilePath).exists()) {
            throw new IOException("Cannot find provided log configuration file: " + log4jConfigFilePath);
        }

        try {
            // Configures the global logger repository, so it affects every logger in the JVM; any
            // exception while parsing is rewrapped as IOException with its message.
            domConfigurator.doConfigure(log4jConfigFilePath, LogManager.getLoggerRepository());
        } catch (Exception e) {
            throw new IOException(String.format("Error initializing log configuration %s: %s", log4jConfigFilePath, e
                .getMessage()));
        }

    }

    /**
     * Each property holds an absolute path, so a relative configFolder is resolved against the
     * working directory.
     */
    public static void initSystemPropertiesForLog4J(File configFolder) {
        final File fileSweeperLog =
            new File(configFolder + File.separator + "logs" + File.separator + FILE_SWEEPER_LOG);
        final File harvesterLog = new File(configFolder + File.separator + "logs" + File.separator + HARVESTER_LOG);
        final File embeddedHarvesterLog =
            new File(configFolder + File.separator + "logs" + File.separator + INTERNAL_HARVESTER_LOG);
        final File historicalEventsLog =
            new File(configFolder + File.separator + "logs" + File.separator + EXPORT_HISTORICAL_EVENTS_LOG);
        final File dropCatalogLog =
            new File(configFolder + File.separator + "logs" + File.separator + CLEAR_CATALOG_LOG);
        final File dropEmbeddedCatalogueLog =
            new File(configFolder + File.separator + "logs" + File.separator + CLEAR_INTERNAL_CATALOG_LOG);
        final File metaDataUpdaterLog =
            new File(configFolder + File.separator + "logs" + File.separator + ARCHIVE_METADATA_UPDATER_LOG);
        final File runLog =
            new File(configFolder + File.separator + "logs" + File.separator + ARCHIVE_TASK_RUN_LOG);
        // Property names do not follow the file-name constants, so a log4j config must use these
        // exact keys.
        System.setProperty("log.file.filesweeper", fileSweeperLog.getAbsolutePath());
        System.setProperty("log.file.harvester", harvesterLog.getAbsolutePath());
        System.setProperty("log.file.embeddedharvester", embeddedHarvesterLog.getAbsolutePath());
        System.setProperty("log.file.exporter", historicalEventsLog.getAbsolutePath());
        System.setProperty("log.file.dropcatalogue", dropCatalogLog.getAbsolutePath());
        System.setProperty("log.file.dropembeddedcatalogue", dropEmbeddedCatalogueLog.getAbsolutePath());
        System.setProperty("log.file.runlogger", runLog.getAbsolutePath());
        System.setProperty("log.file.metadataupdater", metaDataUpdaterLog.getAbsolutePath());
    }

}
