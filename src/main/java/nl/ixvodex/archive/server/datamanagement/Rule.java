/*
 * Walks an archive folder tree, reads each metaData.xml it finds, and collects an Action for every
 * data set whose creation time lies before the start of its configured life time. The public
 * searchForExpiredData stores the events, event types and progress consumer in fields, then
 * harvestFolder recurses through subfolders, skipping the backup folder, and harvestFile parses
 * each metadata file. Data sets that belong to a recent enough event are skipped. Others are
 * routed by schema name to a life time and action, picked per source id with a default fallback.
 * Results build up in the shared actions list, which getActions returns afterwards.
 */
package nl.ixvodex.archive.server.datamanagement;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.SourceIdProvider;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the retention settings for each data set category and the results of one traversal;
 * setBackupFolder must be called before the search for the backup folder to be skipped.
 */
public class Rule {
    private static final Logger log = LogManager.getLogger();
    /**
     * Null until the public searchForExpiredData sets it; harvestFile calls it without a null
     * check, so a null consumer passed there makes every metadata file fail and be logged.
     */
    private Consumer<String> progressLogger = null;
    /**
     * Used only to print the event life time start in log messages, as day, month name and year in
     * GMT with US month names.
     */
    private final FastDateFormat simpleDateFormat = FastDateFormat.getInstance("dd-MMM-yyyy", TimeZoneUtils.GMT, Locale.US, null);
    private Set<Event> events = null;
    private ArchiveEventTypes archiveEventTypes = null;
    private final ArrayList<Action> actions = new ArrayList<>();
    /**
     * Captured once at construction, so every life time in this rule is measured from when the
     * Rule was built, not from when the search runs.
     */
    private final long now;
    private final File basePath;
    private File backupFolder;
    private final TimeSpan defaultLifeTime;
    private final String defaultAction;
    private final TimeSpan[] lifeTimeSimulatedArray;
    private final String[] actionSimulatedArray;
    private final String[] sourceIdSimulatedArray;
    /**
     * Index of the single null source id entry, which acts as the default for simulated data sets,
     * or -1 when there is none.
     */
    private final int defaultSimulatedLifeTimeIndex;
    private final TimeSpan[] lifeTimeObservedArray;
    private final String[] actionObservedArray;
    private final String[] sourceIdObservedArray;
    private final int defaultObservedLifeTimeIndex;
    private final TimeSpan[] lifeTimeExternalForecastArray;
    private final String[] actionExternalForecastArray;
    private final String[] sourceIdExternalForecastArray;
    private final int defaultExternalForecastLifeTimeIndex;
    private final TimeSpan lifeTimeMessages;
    private final String actionMessages;
    private final TimeSpan lifeTimeConfig;
    private final String actionConfig;
    private final TimeSpan lifeTimeRatingCurves;
    private final String actionRatingCurves;
    private final TimeSpan lifeTimeProducts;
    private final String actionProducts;
    private final TimeSpan lifeTimeSnapShots;
    private final String actionSnapShots;
    private final TimeSpan lifeTimeLogFiles;
    private final String actionLogFiles;
    private final Map<ArchiveEventType, TimeSpan> timeSpanEvents;
    private final Calendar calendar;
    /**
     * Never reset, so a second search on the same Rule adds to the previous count.
     */
    private int metaDataFileCount;
    /**
     * Written by the private searchForExpiredData on every call, even when no action is added, and
     * read by the per source id loop right after each call.
     */
    private long referenceTime; // start of the life time last applied: data sets created before it have expired

    public int getMetaDataFileCount() {
        return this.metaDataFileCount;
    }

    /**
     * Method to get a Calendar object
     * @return a calendar which time zone is set to GMT
     */
    private static Calendar getCalendar() {
        // The date given here has no meaning of its own; the zone is set to GMT, and this one
        // instance is passed to every getStartTime call of the rule.
        Calendar calendar = new GregorianCalendar(0, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return calendar;
    }

    /**
     * Compared with File.equals during traversal, which compares path names, so this path must be
     * built the same way as the children listed from basePath (a relative path will not match an
     * absolute one).
     */
    public void setBackupFolder(File backupFolder) {
        this.backupFolder = backupFolder;
    }

    public Rule(String basePath, TimeSpan defaultLifeTime, String defaultAction, TimeSpan[] lifeTimeSimulatedArray, String[] actionSimulatedArray, String[] sourceIdSimulatedArray,
                TimeSpan[] lifeTimeObservedArray, String[] actionObservedArray, String[] sourceIdObservedArray, TimeSpan[] lifeTimeExternalForecastArray, String[] actionExternalForecastArray,
                String[] sourceIdExternalForecastArray, TimeSpan lifeTimeMessages, String actionMessages, TimeSpan lifeTimeConfig, String actionConfig, TimeSpan lifeTimeRatingCurves, String actionRatingCurves,
                TimeSpan lifeTimeProducts, String actionProducts, TimeSpan lifeTimeLogFiles, String actionLogFiles, TimeSpan lifeTimeSnapShots, String actionSnapShots,
                Map<ArchiveEventType, TimeSpan> timeSpanEvents) {
        this.basePath = new File(basePath);
        this.defaultLifeTime = defaultLifeTime;

        this.defaultAction = defaultAction;
        // A result of -99 means two or more null source ids; the rule refuses such a configuration
        // at construction rather than picking one default.
        this.defaultSimulatedLifeTimeIndex = checkSourceIds(sourceIdSimulatedArray);
        if (defaultSimulatedLifeTimeIndex == -99) {
            throw new IllegalStateException("Config.Error: Only specify 1 life time without sourceId for simulated data sets");
        }
        this.lifeTimeSimulatedArray = lifeTimeSimulatedArray;
        this.actionSimulatedArray = actionSimulatedArray;
        this.sourceIdSimulatedArray = sourceIdSimulatedArray;

        this.defaultObservedLifeTimeIndex = checkSourceIds(sourceIdObservedArray);
        if (defaultObservedLifeTimeIndex == -99) {
            throw new IllegalStateException("Config.Error: Only specify 1 life time without sourceId for observed data sets");
        }
        this.lifeTimeObservedArray = lifeTimeObservedArray;
        this.actionObservedArray = actionObservedArray;
        this.sourceIdObservedArray = sourceIdObservedArray;

        this.defaultExternalForecastLifeTimeIndex = checkSourceIds(sourceIdExternalForecastArray);
        if (defaultExternalForecastLifeTimeIndex == -99) {
            throw new IllegalStateException("Config.Error: Only specify 1 life time without sourceId for external forecast data sets");
        }
        this.lifeTimeExternalForecastArray = lifeTimeExternalForecastArray;
        this.actionExternalForecastArray = actionExternalForecastArray;
        this.sourceIdExternalForecastArray = sourceIdExternalForecastArray;

        this.lifeTimeMessages = lifeTimeMessages;
        this.actionMessages = actionMessages;
        this.lifeTimeConfig = lifeTimeConfig;
        this.actionConfig = actionConfig;
        this.lifeTimeRatingCurves = lifeTimeRatingCurves;
        this.actionRatingCurves = actionRatingCurves;
        this.timeSpanEvents = timeSpanEvents;
        this.lifeTimeProducts = lifeTimeProducts;
        this.actionProducts = actionProducts;
        this.lifeTimeSnapShots = lifeTimeSnapShots;
        this.actionSnapShots = actionSnapShots;
        this.lifeTimeLogFiles = lifeTimeLogFiles;
        this.actionLogFiles = actionLogFiles;
        this.now = System.currentTimeMillis();
        calendar = getCalendar();
    }

    /**
     * Examples: {"a", null, "b"} gives 1, {"a", "b"} gives -1, and {null, "a", null} gives -99 on
     * reaching the second null. A null array throws a NullPointerException.
     */
    private static int checkSourceIds(String[] sourceIdArray) {
        int defaultLifeTimeIndex = -1;
        for (int i = 0; i < sourceIdArray.length; i++) {
            if (sourceIdArray[i] == null) {
                if (defaultLifeTimeIndex != -1) {
                    return -99; // the sourceId array has 2 or more null elements --> return error
                }
                defaultLifeTimeIndex = i;
            }
        }
        return defaultLifeTimeIndex;
    }

    private FileVisitResult harvestFile(File file) {
        try {
            // The name check ignores case; every other file, including the data files themselves,
            // is skipped.
            if (!"metaData.xml".equalsIgnoreCase(file.getName())) {
                return FileVisitResult.CONTINUE;
            }
            String schemaName = ArchiveUtil.getSchemaName(file);
            if (schemaName == null) {
                log.error("It was not possible to determine the schema from file " + file);
                return FileVisitResult.CONTINUE;
            }
            // Only reached for files whose schema could be determined.
            progressLogger.accept("analysing data set:" + file.getAbsolutePath());
            // Counted before parsing, so files that later read as null or throw are still
            // included.
            metaDataFileCount++;
            MetaData metaData = ArchiveMetaDataReader.readMetaData(file, schemaName);
            if (metaData == null) {
                return FileVisitResult.CONTINUE;
            }
            // A data set protected by an event gets no action at all, whatever its own life time
            // says.
            if (isPartOfEvent(metaData)) {
                return FileVisitResult.CONTINUE;
            }
            searchForExpiredData(schemaName, metaData);
        } catch (Exception e) { // log the error and continue with the next file
            log.error("Error when trying to read file " + file.getAbsolutePath(), e);
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * search for any metaData information in order to determine the meta data type (using the schemaName), and then
     * look for any expired data if any.
     * @param schemaName the name of the schema to which the metaData files is compliant
     * @param metaData the metaData
     */
    private void searchForExpiredData(String schemaName, MetaData metaData) throws Exception {
        Set<String> sourceIds = getSourceIds(metaData);
        // is some locations or stations are available we find the SourceId which is used to find the life time and action
        if (sourceIds == null || sourceIds.isEmpty()) {
            // With no source id, getLifeTimeIndex returns the category default index, and
            // categories with a single life time ignore the source id anyway.
            addActionForDataSet(schemaName, metaData, null);
        }
        else {
           // one action per data set folder: only when it expired for all its source ids, with the action of the longest life time
           Action longest = null;
           // Each source id adds at most one action; the data set expires only if every source id
           // expires. The kept action has the earliest reference time, that is, the longest life
           // time. Example: source A gives a reference 30 days back, B 10 days back; a data set
           // created 40 days ago expires for both and keeps A's action. If it was created 20 days
           // ago, A adds nothing and the method returns with no action.
           long longestReferenceTime = Long.MAX_VALUE;
           for (String currentSourceId : sourceIds) {
               int count = actions.size();
               addActionForDataSet(schemaName, metaData, currentSourceId);
               // Nothing was added (not expired, no life time for this source id, or unsupported
               // schema), so the folder keeps all its data and no action is recorded.
               if (actions.size() == count) {
                   return;
               }
               Action action = actions.remove(count);
               // Strictly smaller, so among equal reference times the first source id in the set's
               // iteration order wins.
               if (referenceTime < longestReferenceTime) {
                   longestReferenceTime = referenceTime;
                   longest = action;
               }
           }
           // Exactly one action is added back for the whole folder.
           actions.add(longest);
        }
    }

    private void addActionForDataSet(String schemaName, MetaData metaData, String currentSourceId) throws Exception {
        // An unmatched schema only logs and adds nothing, so the per source id loop then returns
        // without an action.
        switch (schemaName) {
            case "simulationMetaData.xsd":
                int lifeTimeIndex = getLifeTimeIndex(sourceIdSimulatedArray, currentSourceId, defaultSimulatedLifeTimeIndex);
                // -1 means the source id is not listed and the category has no null default entry,
                // so the data set never expires under this rule.
                if (lifeTimeIndex == -1) {
                    return;
                }
                // The action targets the data set folder, taken as the parent of the metadata
                // file.
                searchForExpiredData(actionSimulatedArray[lifeTimeIndex], metaData.getDataSetCreationTime(), Action.Type.SIMULATED, metaData.getMetaDataFile().getParentFile(), lifeTimeSimulatedArray[lifeTimeIndex], currentSourceId);
                break;
            case "externalForecastMetaData.xsd":
                lifeTimeIndex = getLifeTimeIndex(sourceIdExternalForecastArray, currentSourceId, defaultExternalForecastLifeTimeIndex);
                if (lifeTimeIndex == -1) {
                    return;
                }
                searchForExpiredData(actionExternalForecastArray[lifeTimeIndex], metaData.getDataSetCreationTime(), Action.Type.EXTERNAL_FORECAST, metaData.getMetaDataFile().getParentFile(),
                        lifeTimeExternalForecastArray[lifeTimeIndex], currentSourceId);
                break;
            case "netcdfMetaData.xsd":
                lifeTimeIndex = getLifeTimeIndex(sourceIdObservedArray, currentSourceId, defaultObservedLifeTimeIndex);
                if (lifeTimeIndex == -1) {
                    return;
                }
                searchForExpiredData(actionObservedArray[lifeTimeIndex], metaData.getDataSetCreationTime(), Action.Type.OBSERVED, metaData.getMetaDataFile().getParentFile(),
                        lifeTimeObservedArray[lifeTimeIndex], currentSourceId);
                break;
            case "snapShotMetaData.xsd":
                // Categories with one life time pass the source id along only so it is recorded in
                // the Action.
                searchForExpiredData(actionSnapShots, metaData.getDataSetCreationTime(), Action.Type.SNAPSHOT, metaData.getMetaDataFile().getParentFile(), lifeTimeSnapShots, currentSourceId);
                break;
            case "logFileMetaData.xsd":
                searchForExpiredData(actionLogFiles, metaData.getDataSetCreationTime(), Action.Type.LOG_FILES, metaData.getMetaDataFile().getParentFile(), lifeTimeLogFiles, currentSourceId);
                break;
            case "ratingCurvesMetaData.xsd":
                searchForExpiredData(actionRatingCurves, metaData.getDataSetCreationTime(), Action.Type.RATINGCURVES, metaData.getMetaDataFile().getParentFile(), lifeTimeRatingCurves, currentSourceId);
                break;
            case "messagesMetaData.xsd":
                searchForExpiredData(actionMessages, metaData.getDataSetCreationTime(), Action.Type.MESSAGES, metaData.getMetaDataFile().getParentFile(), lifeTimeMessages, currentSourceId);
                break;
            case "productsMetaData.xsd":
                searchForExpiredData(actionProducts, metaData.getDataSetCreationTime(), Action.Type.PRODUCTS, metaData.getMetaDataFile().getParentFile(), lifeTimeProducts, currentSourceId);
                break;
            case "configMetaData.xsd":
                searchForExpiredData(actionConfig, metaData.getDataSetCreationTime(), Action.Type.CONFIG, metaData.getMetaDataFile().getParentFile(), lifeTimeConfig, currentSourceId);
                break;
            default:
                log.info("Schema " + schemaName + " is not supported yet by this tool");
                break;
        }
    }

    /**
     * Method to determine the life time index to be used based on the SourceId of the data set
     * @param sourceIdArray the array with the list of source Id
     * @param sourceId the sourceId from the dataSet
     * @param defaultIndex the default index to be used when the sourceId is null or not found in the array
     * @return the index to be used.
     */
    private static int getLifeTimeIndex(String[] sourceIdArray, String sourceId, int defaultIndex) {
        if (sourceId == null) {
            return defaultIndex; // use the default life cycle management
        }
        // A source id that is not listed falls back to the default index the same way as a null
        // one.
        int i = StringArrayUtils.indexOf(sourceIdArray, sourceId);
        if (i == -1) {
            return defaultIndex; // use the default life cycle management
        }
        return i;
    }

    private static Set<String> getSourceIds(MetaData metaData) {
        // Only metadata types that implement SourceIdProvider take part in the per source id
        // selection; all other types use the category default.
        if (metaData instanceof SourceIdProvider) {
            return ((SourceIdProvider) metaData).getSourceIds();
        }
        return null;
    }

    /**
     * We can't just delete data sets if the data are part of a specific event which is younger than the date which
     * is going to be processed in order to save disk space
     *
     * @param metaData information about the data
     * @return true is the data are part of an event
     * @throws Exception when an unknown event type is found
     */
    private boolean isPartOfEvent(MetaData metaData) throws Exception {
        // events and archiveEventTypes are set by the public search method and must be non-null
        // before harvesting.
        for (Event event : events) {
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if (archiveEventType == null) {
                // Caught in harvestFile, so a data set met by an unknown event type gets no action
                // in this run.
                throw new Exception("Unknown event type");
            }
            if (metaData.containsDataSetOfEvent(archiveEventType)) {
                if (metaData.isPartOf(event.getAreaId(), event.getPeriod())) {
                    TimeSpan timeSpan = timeSpanEvents.get(archiveEventType);
                    if (timeSpan == null) {
                        // Moves on to the next event, so another event of a configured type can
                        // still protect the data set.
                        continue; // no life time configured for this event type
                    }
                    long startTime = timeSpan.getStartTime(now, calendar);
                    // Protection holds while the data set was created after the start of the event
                    // type's life time. Example: a life time starting on the first of a month
                    // protects a data set created on the fifth of that month; one created on the
                    // twentieth of the previous month is not protected by this event.
                    if (startTime < metaData.getDataSetCreationTime()) {
                        log.info("metaData file " + metaData.getMetaDataFile() + " is part of event " + event + ", this event is of event type:" + archiveEventType.getName() + ", data for this event type will only if the creation time is older than " + simpleDateFormat.format(startTime));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this rule.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }

    public File getBasePath() {
        return basePath;
    }

    /**
     * Fields are assigned first because harvestFile and isPartOfEvent read them during the
     * traversal.
     */
    public void searchForExpiredData(Set<Event> events, ArchiveEventTypes archiveEventTypes, Consumer<String> progressLogger) throws IOException {
        this.events = events;
        this.progressLogger = progressLogger;
        this.archiveEventTypes = archiveEventTypes;

        log.info("Start applying rules for archive folder " + basePath);
        // listFiles returns null when basePath is not a readable directory; the method then logs 0
        // files and returns with actions unchanged.
        File[] files = basePath.listFiles();
        log.info(String.format("Found %s files for base folder", files != null ? files.length : 0));
        if (files == null) {
            return;
        }

        harvestFolder(files);
        log.info(String.format("In total %s data sets were found", metaDataFileCount));
    }

    private void harvestFolder(File[] files) {
        for (File file : files) {
            // Only regular files are harvested; every other entry is treated as a folder and
            // listed recursively.
            if (file.isFile()) {
                harvestFile(file);
                continue;
            }
            if (file.equals(backupFolder)) {
                continue; // skip the backup folder
            }
            File[] children = file.listFiles();
            if (children != null) {
                harvestFolder(children); // null: unreadable folder or dangling link, skipped
            }
        }
    }

    /**
     * Compares one data set against one life time and appends an Action when it has expired;
     * referenceTime is left set for the caller either way.
     */
    private void searchForExpiredData(String actionPerSourceId, long creationTime, Action.Type type, File file, TimeSpan lifeTimePerSourceId, String sourceId)
            throws Exception {
        String action;
        // Identity comparison with the NONE marker: such an entry uses the rule-wide default life
        // time and default action, and the per source id action is ignored.
        if (lifeTimePerSourceId == TimeSpan.NONE) {
            referenceTime = defaultLifeTime.getStartTime(now, calendar);
            action = defaultAction;
        } else {
            referenceTime = lifeTimePerSourceId.getStartTime(now, calendar);
            action = actionPerSourceId;
        }
        // Strictly before: a data set created exactly at the reference time has not expired.
        if (referenceTime > creationTime) {
            Action actionObject = new Action(creationTime, file, action, type, sourceId);
            actions.add(actionObject);
        }
    }
}
