/*
 * Runs data management analysis over archive events: it loads the event files from a folder,
 * builds rules from a data management configuration and the archive's event types, and asks the
 * rules to search for expired data. run is the standalone entry point; it validates its paths and
 * reports success as a boolean. runFromArchiveServer reads the configuration from a file, forces
 * its output file to the given actions file and lets exceptions propagate.
 */
package nl.ixvodex.archive.server.datamanagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.fews.castor.archive.DataManagementComplexType;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataManagementTool {

	private static final Logger log = LogManager.getLogger();

	private DataManagementTool() {
	}

	public static boolean run(final DataManagementComplexType dataManagementType) throws IOException {
		final File analyseFile = new File(dataManagementType.getOutputFile());
		// Only an existing directory is rejected; a missing output file is fine.
		if (analyseFile.exists() && analyseFile.isDirectory()) {
			log.error("Choose another output file name, the outfile is a directory");
			return false;
		}

		final String eventsFolder = dataManagementType.getEventsFolder();
		final File eventsFolderFile = new File(eventsFolder);
		if (!eventsFolderFile.exists()) {
			log.error("Events folder " + eventsFolderFile + " does not exists");
			return false;
		}

		final String archiveConfigFolder = dataManagementType.getArchiveConfigFolder();

		final File archiveConfigFolderFile = new File(archiveConfigFolder);
		if (!archiveConfigFolderFile.exists()) {
			log.error("config folder " + archiveConfigFolderFile + " does not exists");
			return false;
		}

		final ArchiveConfig archiveConfig = new ArchiveConfig(archiveConfigFolderFile);

		// The same ArchiveConfig supplies the event types to both Rules and the search, so both
		// see one configuration.
		final Rules rules = Rules.createFromCastor(null, dataManagementType, archiveConfig.getArchiveEventTypes());

		try {
			// Passes a consumer that discards every message, so nothing is streamed; any
			// exception, checked or not, is logged and turned into false.
			analyseArchive(eventsFolderFile, archiveConfig.getArchiveEventTypes(), rules, message -> {
			});
		} catch (final Exception e) {
			log.error("An error occurred while executing the data management tool", e);
			return false;
		}

		// The finish stamp carries only the day in GMT, with no time of day.
		final SimpleDateFormat format = FastDateFormat.getInstance("dd-MM-yyyy", TimeZoneUtils.GMT, Locale.US, null);
		log.info("Data management tool finished at:" + format.format(new Date()));
		return true;
	}

	private static DataManagementComplexType getDataManagementComplexType(final File file) throws IOException {
		// try-with-resources closes the reader even when unmarshalling fails.
		try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return ArchiveCastorUtils.unmarshal(reader, file.getPath(), DataManagementComplexType.class);
		}
	}

	public static void runFromArchiveServer(final File dataManagementFile, final File eventsFolderFile, final File configDirectory, final File actionsFile, final Consumer<String> flusher) throws IOException {
		final DataManagementComplexType dataManagementComplexType = getDataManagementComplexType(dataManagementFile);
		// Overrides whatever output file the configuration names, so results go to actionsFile.
		dataManagementComplexType.setOutputFile(actionsFile.getPath());
		final ArchiveConfig archiveConfig = new ArchiveConfig(configDirectory);
		final Rules rules = Rules.createFromCastor(null, dataManagementComplexType, archiveConfig.getArchiveEventTypes());
		analyseArchive(eventsFolderFile, archiveConfig.getArchiveEventTypes(), rules, flusher);
	}

	private static void analyseArchive(final File eventsFolderFile, final ArchiveEventTypes archiveEventTypes, final Rules rules,
			final Consumer<String> flusher)
			throws IOException {
		final EventsLoader eventsLoader = new EventsLoader();

		// Events must be fully loaded before searchForExpiredData, which receives the complete set
		// together with the flusher for its messages.
		eventsLoader.loadEvents(eventsFolderFile, false, false);
		final Set<Event> events = eventsLoader.getEvents();
		log.info("Finished loading the events, " + events.size() + " events were loaded");

		rules.searchForExpiredData(events, archiveEventTypes, flusher);

	}
}
