/*
 * Turns a data management configuration into one lifetime rule per configured base path, runs each
 * rule over the archive and writes every action the rules report to a single CSV file. Rules are
 * built by createFromCastor or appended with add, and they must all be in place before
 * searchForExpiredData is called, because that call reads the shared rules list from start to end.
 * The search asks each rule to scan its path. It then sums the rules' metadata file counts, merges
 * and sorts their actions, reports a summary to the progress logger and writes the report to
 * outputFile.
 */
package nl.ixvodex.archive.server.datamanagement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.fews.castor.archive.DataManagementComplexType;
import nl.ixvodex.fews.castor.archive.EventRuleComplexType;
import nl.ixvodex.fews.castor.archive.LifeTimeComplexType;
import nl.ixvodex.fews.castor.archive.RuleComplexType;
import nl.ixvodex.fews.castor.archive.TimeSeriesLifeTimeComplexType;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static nl.ixvodex.archive.util.ArchiveCastorUtils.createTimeSpanObjectFromCastor;

public class Rules {

    private final static Logger log = LogManager.getLogger();

    /**
     * Rules are searched and their actions collected in insertion order, although the final action
     * list is re-sorted afterwards.
     */
    private final ArrayList<Rule> rules = new ArrayList<Rule>();
    /**
     * Destination of the CSV report; it is overwritten on each search.
     */
    private final File outputFile;

    public Rules(File outputFile) {

        this.outputFile = outputFile;
    }

    public void searchForExpiredData(Set<Event> eventSet, ArchiveEventTypes archiveEventTypes, Consumer<String> progressLogger) throws IOException {

        log.info("Start applying rules to the data in the archive");

        // The first failing rule stops the whole run, so later rules are not searched and no
        // report is written.
        for (int i = 0; i < rules.size(); i++) {
            final Rule rule = rules.get(i);
            try {
                rule.searchForExpiredData(eventSet, archiveEventTypes, progressLogger);
            } catch (IOException e) {
                // Wrapping adds the rule's base path so the failure can be traced to one
                // configured rule.
                throw new IOException("Error while processing path:" + rule.getBasePath(), e);
            }
        }

        // Counts and actions are gathered only after every rule has finished, so each rule's
        // results are final when read.
        int metaDataFileCount = 0;
        final ArrayList<Action> actions = new ArrayList<Action>();
        for (int i = 0; i < rules.size(); i++) {
            metaDataFileCount += rules.get(i).getMetaDataFileCount();
            actions.addAll(rules.get(i).getActions());
        }
        // Uses Action's natural ordering, so the CSV row order follows Action's compareTo rather
        // than rule order.
        Collections.sort(actions);
        log.info("Finished collecting actions");
        log.info("In total there were " + actions.size() + " actions found");
        progressLogger.accept(
                String.format("Task finished. %s metadata files were analyzed, %s actions were found.", metaDataFileCount, actions.size()));

        // getParentFile is null for a bare file name; the file is then written relative to the
        // working directory and no folder is created.
        final File outputFolder = outputFile.getParentFile();
        // Runs after the search, so a folder that cannot be created still discards the collected
        // actions.
        if (outputFolder != null && !outputFolder.exists() && !outputFolder.mkdirs()) {
            throw new IOException("It was not possible to create the output folder: " + outputFolder);
        }

        // Creation times are written in GMT with a fixed US locale, so the report does not depend
        // on the server's time zone or locale.
        final FastDateFormat formatter = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

        // try-with-resources closes the writer even if a write fails.
        try (final BufferedWriter writer = new BufferedWriter(new FileWriter(this.outputFile))) {
            writer.write("Creation time,file,action,type,source id\n");
            // With no actions the report holds only the header and these two text lines, with the
            // no-action line written first.
            if (actions.isEmpty()) {
                final String message = "In total " + metaDataFileCount + " metadata files were found\n";
                final String noAction = "The analysis is finished, no action needs to be taken\n";
                writer.write(noAction);
                writer.write(message);
                log.info(noAction);
                log.info(message);
            }
            for (Action action : actions) {
                // Each row is preceded by a line separator instead of being followed by one, so
                // the file does not end with an empty line.
                writer.newLine();
                writer.write(formatter.format(action.getCreationTime()) + "," + action.getFile() + "," + action.getAction() + "," + action.getType()
                        + "," + action.getSourceId());
            }
        }
    }

    /**
     * Reads each lifetime rule element into a Rule, applying defaults for every optional part. For
     * example, a rule without a base path and without a snapshot element scans rootLocation with a
     * TimeSpan.NONE lifetime and a null snapshot action.
     */
    public static Rules createFromCastor(File rootLocation, DataManagementComplexType dataManagement, ArchiveEventTypes eventTypes) {

        // A relative output path resolves against the working directory, not against rootLocation.
        final File outputFile = new File(dataManagement.getOutputFile());
        final Rules rules = new Rules(outputFile);

        for (int i = 0; i < dataManagement.getLifeTimeRulesCount(); i++) {
            final RuleComplexType ruleComplexType = dataManagement.getLifeTimeRules(i);

            //get path
            final String basePath = ruleComplexType.getBasePath() != null ? ruleComplexType.getBasePath() : rootLocation.getAbsolutePath();

            //default time span
            final TimeSpan defaultTimeSpan = createTimeSpanObjectFromCastor(ruleComplexType.getDefaultLifeTime());

            //default action
            final String defaultAction = ruleComplexType.getDefaultAction();

            //simulated data sets
            final int simulatedDataSetCount = ruleComplexType.getLifeTimeSimulatedDataSetsCount();
            // Each of the three time series categories is kept as three parallel arrays, so
            // lifetime, action and source id at index j all come from the same config entry.
            final TimeSpan[] simulatedDataSetLifeTimes = new TimeSpan[simulatedDataSetCount];
            final String[] simulatedActions = new String[simulatedDataSetCount];
            final String[] simulatedSourceId = new String[simulatedDataSetCount];
            for (int j = 0; j < simulatedDataSetCount; j++) {
                final TimeSeriesLifeTimeComplexType lifeTimeDataSet = ruleComplexType.getLifeTimeSimulatedDataSets(j);
                simulatedDataSetLifeTimes[j] = getTimeSpan(lifeTimeDataSet);
                simulatedActions[j] = getAction(lifeTimeDataSet);
                simulatedSourceId[j] = getSourceId(lifeTimeDataSet);
            }

            //observed data sets
            final int observedDataSetCount = ruleComplexType.getLifeTimeObservedDataSetsCount();
            final TimeSpan[] observedDataSetLifeTimes = new TimeSpan[observedDataSetCount];
            final String[] observedActions = new String[observedDataSetCount];
            final String[] observedSourceId = new String[observedDataSetCount];
            for (int j = 0; j < observedDataSetCount; j++) {
                final TimeSeriesLifeTimeComplexType lifeTimeDataSet = ruleComplexType.getLifeTimeObservedDataSets(j);
                observedDataSetLifeTimes[j] = getTimeSpan(lifeTimeDataSet);
                observedActions[j] = getAction(lifeTimeDataSet);
                observedSourceId[j] = getSourceId(lifeTimeDataSet);
            }

            //external forecast data sets
            final int externalForecastDataSetCount = ruleComplexType.getLifeTimeExternalForecastDataSetsCount();
            final TimeSpan[] externalForecastDataSetLifeTimes = new TimeSpan[externalForecastDataSetCount];
            final String[] externalForecastActions = new String[externalForecastDataSetCount];
            final String[] externalForecastSourceId = new String[externalForecastDataSetCount];
            for (int j = 0; j < externalForecastDataSetCount; j++) {
                final TimeSeriesLifeTimeComplexType lifeTimeDataSet = ruleComplexType.getLifeTimeExternalForecastDataSets(j);
                externalForecastDataSetLifeTimes[j] = getTimeSpan(lifeTimeDataSet);
                externalForecastActions[j] = getAction(lifeTimeDataSet);
                externalForecastSourceId[j] = getSourceId(lifeTimeDataSet);
            }

            //messages
            final TimeSpan messagesTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeMessagesDataSets());
            final String messageAction = getAction(ruleComplexType.getLifeTimeMessagesDataSets());

            //configuration
            final TimeSpan configurationTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeConfigurationDataSets());
            final String configurationAction = getAction(ruleComplexType.getLifeTimeConfigurationDataSets());

            //rating curve
            final TimeSpan ratingCurveTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeRatingCurveDataSets());
            final String ratingCurveAction = getAction(ruleComplexType.getLifeTimeRatingCurveDataSets());

            //products
            final TimeSpan productTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeProductDataSets());
            final String productAction = getAction(ruleComplexType.getLifeTimeProductDataSets());

            //snapshot
            final TimeSpan snapShotTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeSnapShotDataSets());
            final String snapShotAction = getAction(ruleComplexType.getLifeTimeSnapShotDataSets());

            //log files
            final TimeSpan logFilesTimeSpan = getTimeSpan(ruleComplexType.getLifeTimeLogFilesDataSets());
            final String logFilesAction = getAction(ruleComplexType.getLifeTimeLogFilesDataSets());

            //event rules
            final Map<ArchiveEventType, TimeSpan> eventRules = new HashMap<ArchiveEventType, TimeSpan>();
            for (int j = 0; j < ruleComplexType.getEventRuleCount(); j++) {
                final EventRuleComplexType eventRule = ruleComplexType.getEventRule(j);
                // Event type ids are resolved against the configured event types; an unknown id is
                // logged and its rule dropped instead of failing the whole load.
                final ArchiveEventType eventType = eventTypes.getArchiveEventType(eventRule.getEventTypeId());
                if (eventType == null) {
                    log.error("Unknown event type " + eventRule.getEventTypeId() + " detected");
                } else {
                    // A second rule for the same event type replaces the first one in the map.
                    eventRules.put(eventType, createTimeSpanObjectFromCastor(eventRule.getLifeTime()));
                }
            }

            // Arguments are positional and the log file pair comes before the snapshot pair, so
            // this order must stay in step with Rule's constructor.
            final Rule rule = new Rule(basePath, defaultTimeSpan, defaultAction, simulatedDataSetLifeTimes, simulatedActions, simulatedSourceId,
                    observedDataSetLifeTimes, observedActions, observedSourceId, externalForecastDataSetLifeTimes, externalForecastActions,
                    externalForecastSourceId, messagesTimeSpan, messageAction, configurationTimeSpan, configurationAction, ratingCurveTimeSpan,
                    ratingCurveAction, productTimeSpan, productAction, logFilesTimeSpan, logFilesAction, snapShotTimeSpan, snapShotAction, eventRules);

            // One global backup folder is given to every rule when it is configured.
            if (dataManagement.getBackupFolder() != null) {
                rule.setBackupFolder(new File(dataManagement.getBackupFolder()));
            }

            rules.add(rule);
        }

        return rules;
    }

    public void add(Rule rule) {
        rules.add(rule);
    }

    /**
     * Maps an absent element to TimeSpan.NONE so callers never receive a null lifetime.
     */
    private static TimeSpan getTimeSpan(LifeTimeComplexType lifeTimeDataSet) {
        return lifeTimeDataSet == null ? TimeSpan.NONE : createTimeSpanObjectFromCastor(lifeTimeDataSet.getLifeTime());
    }

    /**
     * Same null handling as above, for time series lifetime elements.
     */
    private static TimeSpan getTimeSpan(TimeSeriesLifeTimeComplexType lifeTimeDataSet) {
        return lifeTimeDataSet == null ? TimeSpan.NONE : createTimeSpanObjectFromCastor(lifeTimeDataSet.getLifeTime());
    }

    /**
     * An absent element gives a null action, which is passed on unchanged to Rule.
     */
    private static String getAction(LifeTimeComplexType lifeTimeDataSet) {
        return lifeTimeDataSet == null ? null : lifeTimeDataSet.getAction();
    }

    private static String getAction(TimeSeriesLifeTimeComplexType lifeTimeDataSet) {
        return lifeTimeDataSet == null ? null : lifeTimeDataSet.getAction();
    }

    /**
     * Only time series lifetime elements carry a source id; absence gives null.
     */
    private static String getSourceId(TimeSeriesLifeTimeComplexType lifeTimeDataSet) {
        return lifeTimeDataSet == null ? null : lifeTimeDataSet.getSourceId();
    }

}
