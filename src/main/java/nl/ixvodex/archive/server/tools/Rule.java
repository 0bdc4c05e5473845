/*
 * Scans one archive folder tree for metaData.xml files and decides, for each data-set folder,
 * whether it has outlived its configured life time, collecting an Action for each one that has.
 * applyRule(events, types) must be called first, since it stores the events and event types and
 * then walks basePath with fileVisitor. The visitor reads each metadata file, skips data sets
 * protected by an event, and dispatches by schema name to the life time for that data type. The
 * fields now, calendar and start are shared by the overloads, with start carrying the last
 * computed life-time start back to the source-id loop. Results collect in actions, read through
 * getActions.
 */
package nl.ixvodex.archive.server.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.SourceIdProvider;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TimeSpan;

import org.apache.log4j.Logger;

public class Rule {

    private static final Logger log = Logger.getLogger(Rule.class);

    /**
     * Gives each thread one reusable GregorianCalendar, so Rule instances built on the same thread
     * share the same Calendar object.
     */
    private static final ThreadLocal<Calendar> CALENDARS_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Instance field, used only to format the event protection date in the log.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    /**
     * Both stay null until the public applyRule sets them; isPartOfEvent reads them during the
     * walk.
     */
    private Set<Event> events = null;
    private ArchiveEventTypes archiveEventTypes = null;


    /**
     * Filled during the walk and never cleared, so a second walk adds to the earlier results.
     */
    private final ArrayList<Action> actions = new ArrayList<>();

    /**
     * Taken once in the constructor, so every life time in every walk of this Rule is measured
     * from the same moment.
     */
    private final long now;

    private final File basePath;

    private final TimeSpan defaultLifeTime;
    private final String defaultAction;

    /**
     * The arrays of each data type are parallel: entry i holds a life time, its action and its
     * source id, and the single entry with a null source id is the default for that type.
     */
    private final TimeSpan[] lifeTimeSimulatedArray;
    private final String[] actionSimulatedArray;
    private final String[] sourceIdSimulatedArray;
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

    /**
     * Maps an event type to how long data belonging to an event of that type is protected; types
     * without an entry give no protection.
     */
    private Map<ArchiveEventType, TimeSpan> timeSpanEvents = new HashMap<>();

    private final Calendar calendar;

    /**
     * Counts the metaData.xml files whose schema could be found, whether or not their metadata
     * could then be read.
     */
    private int metaDataFileCount;

    // start of the life time last applied (data sets created before it have expired)
    private long start;

    public int getMetaDataFileCount() { return metaDataFileCount; }

    /**
     * The timezone is set again on each call, so whoever calls last decides the timezone of the
     * shared calendar.
     */
    private static Calendar getCalendar(final TimeZone timeZone) {
        Calendar res = CALENDARS_THREAD_LOCAL.get();
        if (res == null) {
            res = new GregorianCalendar(0, 0, 0);
            CALENDARS_THREAD_LOCAL.set(res);
        }
        res.setTimeZone(timeZone);
        return res;
    }

    /**
     * Fails with IllegalStateException when a data type has more than one entry without a source
     * id, since then there would be no single default.
     */
    public Rule(final String basePath, final TimeSpan defaultLifeTime, final String defaultAction,
            final TimeSpan[] lifeTimeSimulated, final String[] actionSimulated, final String[] sourceIdSimulated,
            final TimeSpan[] lifeTimeObserved, final String[] actionObserved, final String[] sourceIdObserved,
            final TimeSpan[] lifeTimeExternalForecast, final String[] actionExternalForecast, final String[] sourceIdExternalForecast,
            final TimeSpan lifeTimeMessages, final String actionMessages,
            final TimeSpan lifeTimeConfig, final String actionConfig,
            final TimeSpan lifeTimeRatingCurves, final String actionRatingCurves, final Map<ArchiveEventType, TimeSpan> timeSpanEvents) {

        this.basePath = new File(basePath);
        this.defaultLifeTime = defaultLifeTime;
        this.defaultAction = defaultAction;

        // The default index is -1 when every simulated entry has a source id.
        defaultSimulatedLifeTimeIndex= checkSourceIds(sourceIdSimulated);
        if (defaultSimulatedLifeTimeIndex == -99) {
            throw new IllegalStateException(
                    "Config.Error: Only specify 1 life time without sourceId for simulated data sets");
        }
        this.lifeTimeSimulatedArray = lifeTimeSimulated;
        this.actionSimulatedArray = actionSimulated;
        this.sourceIdSimulatedArray = sourceIdSimulated;

        defaultObservedLifeTimeIndex= checkSourceIds(sourceIdObserved);
        if (defaultObservedLifeTimeIndex == -99) {
            throw new IllegalStateException(
                    "Config.Error: Only specify 1 life time without sourceId for observed data sets");
        }
        this.lifeTimeObservedArray = lifeTimeObserved;
        this.actionObservedArray = actionObserved;
        this.sourceIdObservedArray = sourceIdObserved;

        defaultExternalForecastLifeTimeIndex = checkSourceIds(sourceIdExternalForecast);
        if (defaultExternalForecastLifeTimeIndex == -99) {
            throw new IllegalStateException(
                    "Config.Error: Only specify 1 life time without sourceId for external forecast data sets");
        }

        this.lifeTimeExternalForecastArray = lifeTimeExternalForecast;
        this.actionExternalForecastArray = actionExternalForecast;
        this.sourceIdExternalForecastArray= sourceIdExternalForecast;

        this.lifeTimeMessages = lifeTimeMessages;
        this.actionMessages = actionMessages;

        this.lifeTimeConfig = lifeTimeConfig;
        this.actionConfig = actionConfig;

        this.lifeTimeRatingCurves = lifeTimeRatingCurves;
        this.actionRatingCurves = actionRatingCurves;

        this.timeSpanEvents = timeSpanEvents;

        this.now = System.currentTimeMillis();

        // GMT keeps the life-time start independent of the machine's timezone.
        this.calendar = getCalendar(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns the index of the only null source id, -1 when there is none, and -99 as soon as a
     * second one turns up. For example, {"a", null, "b"} gives 1, {null, null} gives -99 and an
     * empty array gives -1.
     */
    private static int checkSourceIds(final String[] sourceIds) {
        int defaultLifeTimeIndex = -1;
        for (int i = 0; i < sourceIds.length; i++) {
            if (sourceIds[i] == null) {
                if (defaultLifeTimeIndex != -1) {
                    return -99;
                }
                defaultLifeTimeIndex = i;
            }
        }
        return defaultLifeTimeIndex;
    }

    /**
     * Skips every file except metaData.xml, in any letter case, and turns any exception into a
     * logged error followed by CONTINUE, so one bad file never stops the walk.
     */
    private final FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(final Path path, final BasicFileAttributes attributes) {

            try {
                File metaDataFile = path.toFile();

                if (!"metaData.xml".equalsIgnoreCase(metaDataFile.getName())) {
                    return FileVisitResult.CONTINUE;
                }

                // The schema name decides both how the metadata is read and which life time
                // applies in applyRule.
                String schemaName = ArchiveUtil.getSchemaName(metaDataFile);
                if (schemaName == null) {
                    log.error("It was not possible to determine the schema from file " + metaDataFile);
                    return FileVisitResult.CONTINUE;
                }

                metaDataFileCount++;

                MetaData metaData = ArchiveMetaDataReader.readMetaData(metaDataFile, schemaName);
                if (metaData == null) {
                    return FileVisitResult.CONTINUE;
                }

                // Data sets that an event still protects get no action at all.
                if (isPartOfEvent(metaData)) {
                    return FileVisitResult.CONTINUE;
                }

                applyRule(schemaName, metaData);

            } catch (Exception e) {
                log.error("Error when trying to read file " + path.toString(), e);
                return FileVisitResult.CONTINUE;
            }
            return FileVisitResult.CONTINUE;
        }

    };

    /**
     * Without source ids the default life time of the data type applies. With source ids the
     * folder gets one action only if it has expired under every one of its source ids, and then it
     * takes the action that goes with the longest life time.
     */
    private void applyRule(String schemaName, MetaData metaData) throws Exception {

        Set<String> sourceIds = getSourceIds(metaData);
        if (sourceIds == null || sourceIds.isEmpty()) {
            applyRule(schemaName, metaData, null);
            return;
        }

        // One action per data set folder: only when it expired for all its source ids, with the action of the longest life time
        Action longest = null;
        // The smallest start means the longest life time, because start lies further back in time
        // the longer the life time is.
        long longestStart = Long.MAX_VALUE;
        for (String sourceId : sourceIds) {
            // The size before the call shows whether the inner applyRule added an action for this
            // source id.
            int count = actions.size();
            applyRule(schemaName, metaData, sourceId);
            if (actions.size() == count) {
                // No action means the data set has not expired under this source id, or the id has
                // no life time. In both cases the whole folder is kept and nothing is added.
                return;
            }
            // The action is taken off the list again, so only the chosen one is added after the
            // loop.
            Action action = actions.remove(count);
            // start was set by the innermost applyRule for this source id. For example, with life
            // times of 30 and 90 days and data created 100 days ago, both expire and the 90-day
            // action is kept; at 60 days old the 90-day id adds nothing and the method returns.
            if (start < longestStart) {
                longestStart = start;
                longest = action;
            }
        }
        actions.add(longest);
    }

    /**
     * Config, rating-curve and message data sets have a single life time; simulated,
     * external-forecast and netcdf (observed) data sets choose theirs by source id. The action
     * always targets the folder that holds the metaData.xml file.
     */
    private void applyRule(String schemaName, MetaData metaData, String sourceId) throws Exception {

        switch (schemaName) {
            case "configMetaData.xsd":
                applyRule(this.actionConfig, metaData.getCreationTime(), Action.Type.CONFIG, metaData.getMetaDataFile().getParentFile(), this.lifeTimeConfig);
                break;
            case "simulationMetaData.xsd": {
                int lifeTimeIndex = getLifeTimeIndex(sourceIdSimulatedArray,
                        sourceId, defaultSimulatedLifeTimeIndex);
                // -1 means neither a matching source id nor a default entry exists, so the data
                // set is left alone.
                if (lifeTimeIndex == -1) {
                    return;
                }

                applyRule(this.actionSimulatedArray[lifeTimeIndex], metaData.getCreationTime(), Action.Type.SIMULATED, metaData.getMetaDataFile().getParentFile(),
                        this.lifeTimeSimulatedArray[lifeTimeIndex]);
                break;
            }
            case "externalForecastMetaData.xsd": {
                int lifeTimeIndex = getLifeTimeIndex(sourceIdExternalForecastArray,
                        sourceId, defaultExternalForecastLifeTimeIndex);

                if (lifeTimeIndex == -1) {
                    return;
                }

                applyRule(this.actionExternalForecastArray[lifeTimeIndex], metaData.getCreationTime(), Action.Type.EXTERNAL_FORECAST,
                        metaData.getMetaDataFile().getParentFile(), this.lifeTimeExternalForecastArray[lifeTimeIndex]);

                break;
            }
            case "ratingCurvesMetaData.xsd":
                applyRule(this.actionRatingCurves, metaData.getCreationTime(), Action.Type.RATINGCURVES, metaData.getMetaDataFile().getParentFile(), this.lifeTimeRatingCurves);
                break;
            case "messagesMetaData.xsd":
                applyRule(this.actionMessages, metaData.getCreationTime(), Action.Type.MESSAGES, metaData.getMetaDataFile().getParentFile(), this.lifeTimeMessages);
                break;
            case "netcdfMetaData.xsd": {
                int lifeTimeIndex = getLifeTimeIndex(sourceIdObservedArray, sourceId,
                        defaultObservedLifeTimeIndex);
                if (lifeTimeIndex == -1) {
                    return;
                }
                applyRule(this.actionObservedArray[lifeTimeIndex], metaData.getCreationTime(), Action.Type.OBSERVED, metaData.getMetaDataFile().getParentFile(),
                        this.lifeTimeObservedArray[lifeTimeIndex]);
                break;
            }
            // Unknown schemas only log, so the caller sees no added action and treats the folder
            // as not expired.
            default:
                log.info("Schema " + schemaName + " is not supported yet by this tool");
        }
    }

    /**
     * With sourceIdArray {"a", null} and default 1, sourceId "a" gives 0, while "c" and null both
     * give 1. Without a default entry, an unmatched id gives -1.
     */
    private static int getLifeTimeIndex(final String[] sourceIdArray, String sourceId, final int defaultLifeTimeIndex) {
        if (sourceId == null) {
            return defaultLifeTimeIndex;
        }

        int sourceIdIndex = StringArrayUtils.indexOf(sourceIdArray, sourceId);

        if (sourceIdIndex == -1) {
            return defaultLifeTimeIndex;
        }

        return sourceIdIndex;
    }

    /**
     * Only metadata that implements SourceIdProvider has source ids; any other kind returns null,
     * which selects the default life time.
     */
    private static Set<String> getSourceIds(MetaData metaData) {
        if (metaData instanceof SourceIdProvider) {
            return ((SourceIdProvider) metaData).getSourceIds();
        } else {
            return null;
        }
    }

    /**
     * Check if the MetaData object is part of an event
     */
    private boolean isPartOfEvent(MetaData metaData) throws Exception {
        // If the event type is not defined, the folder/file will not be removed
        // Check if the MetaData belongs to an event
        for (Event event : events) {
            // An event with an unconfigured type throws; the visitor catches it, so this metadata
            // file gets no action.
            final ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if (archiveEventType == null) {
                throw new Exception("Unknown event type");
            }

            // Protection needs both a data set of the event's type and overlap with the event's
            // area and period.
            if (metaData.containsDataSetOfEvent(archiveEventType)
                    && metaData.isPartOf(event.getAreaId(), event.getPeriod())) {
                // A matching event whose type has no protection time span does not protect the
                // data, and the search moves on to the next event.
                TimeSpan timeSpan = timeSpanEvents.get(archiveEventType);
                if (timeSpan == null) {
                    continue;
                }

                long startTime = timeSpan.getStartTime(now, calendar);
                // Data created after the protection start is kept; older data is not protected by
                // this event, but a later event may still protect it.
                if (startTime < metaData.getCreationTime()) {
                    log.info("metaData file " + metaData.getMetaDataFile() + " is part of event " + event +
                            ", this event is of event type:" + archiveEventType.getName() + ", data for this event type will only if the creation time is older than " +
                            simpleDateFormat.format(startTime));
                    return true;

                }

            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect this Rule.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }

    public File getBasePath() {
        return this.basePath;
    }

    /**
     * Stores the events and event types before walking, because the visitor needs them in
     * isPartOfEvent. An IOException from the walk is rethrown with the base path added.
     */
    public void applyRule(Set<Event> events, ArchiveEventTypes eventTypes) throws IOException {
        this.events = events;
        this.archiveEventTypes = eventTypes;
        log.info("Start applying rules for archive folder " + this.basePath);
        try {
            Files.walkFileTree(this.basePath.toPath(), this.fileVisitor);
        } catch (IOException e) {
            throw new IOException("An error occurred while processing path:" + this.basePath, e);
        }

    }
    /**
     * Computes the start of the life time into the shared start field and adds an action when the
     * data set was created before it.
     */
    private void applyRule(final String actionCode, final long creationTime, Action.Type type,
            final File file, final TimeSpan timeSpan) throws Exception {

        final String appliedActionCode;

        // TimeSpan.NONE falls back to both the default life time and the default action, replacing
        // the given action code.
        if (timeSpan == TimeSpan.NONE) {
            start = this.defaultLifeTime.getStartTime(this.now, this.calendar);
            appliedActionCode = this.defaultAction;
        } else {
            start = timeSpan.getStartTime(this.now, this.calendar);
            appliedActionCode = actionCode;
        }


        // A data set created exactly at start is not expired; only strictly older ones get an
        // action.
        if (start > creationTime) {
            Action action = new Action(creationTime, file, appliedActionCode, type);
            actions.add(action);
        }
    }
}
