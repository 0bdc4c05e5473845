/*
 * Turns the parsed lifetime-rule configuration into Rule objects, runs them over a set of events
 * and writes their combined actions to a CSV report. createFromCastor reads each configured
 * lifetime rule, turning optional data-set sections into time spans and action strings through
 * null-tolerant helpers, and passes them positionally to the Rule constructor; add appends further
 * rules. applyRules comes after the rules are built: it runs every rule first, then gathers each
 * rule's metadata-file count and actions, sorts the actions and writes them to the file given at
 * construction.
 */
package nl.ixvodex.archive.server.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.fews.castor.archive.DataManagementComplexType;
import nl.ixvodex.fews.castor.archive.EventRuleComplexType;
import nl.ixvodex.fews.castor.archive.LifeTimeComplexType;
import nl.ixvodex.fews.castor.archive.RuleComplexType;
import nl.ixvodex.fews.castor.archive.TimeSeriesLifeTimeComplexType;
import nl.ixvodex.util.TimeSpan;

import org.apache.log4j.Logger;

public class Rules {
    private static final Logger log = Logger.getLogger(Rules.class);

    /**
     * Rules are applied and their results gathered in the order they were added, whether by
     * createFromCastor or add.
     */
    private ArrayList<Rule> rules = new ArrayList<Rule>();
    /**
     * Destination of the CSV report; it is opened only at the end of applyRules, and FileWriter
     * without append replaces any earlier content on each run.
     */
    private File outputFile;

    public Rules(File outputFile) {
        this.outputFile = outputFile;
    }


    /**
     * Every rule is applied before any result is read, so each rule's metadata count and actions
     * are complete when collected. An IOException from a rule stops the run and is rethrown with
     * that rule's base path, leaving later rules unapplied and no report written; errors while
     * writing the report are only logged, so callers do not see them.
     */
    public void applyRules(Set<Event> events, ArchiveEventTypes eventTypes) throws IOException {
        for (int i = 0; i < rules.size(); i++) {
            try {
                rules.get(i).applyRule(events, eventTypes);
            } catch (IOException e) {
                throw new IOException("Error while processing path:" + rules.get(i).getBasePath(), e);
            }
        }

        int metaDataFileCount = 0;
        final ArrayList<Action> actions = new ArrayList<Action>();
        for (int i = 0; i < rules.size(); i++) {
            metaDataFileCount += rules.get(i).getMetaDataFileCount();
            actions.addAll(rules.get(i).getActions());
        }

        // Action is used through its natural ordering here, so the report lists actions in that
        // order rather than grouped per rule.
        Collections.sort(actions);

        // Creation times are shown as day-month-year followed by a 24-hour time to the second; the
        // formatter is a local created per call.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // try-with-resources flushes and closes the writer even when a write fails part way.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile))) {
            out.write("Creation time,file,action,type\n");
            // With no actions the report holds only the header, a finished note and the total
            // metadata-file count, for example three rules finding 4, 0 and 2 files report 6; the
            // same two messages are also logged.
            if (actions.isEmpty()) {
                final String metaDataFileMessage = "In total " + metaDataFileCount + " metadata files were found\n";
                final String finishedMessage = "Analysis is finished, no action needs to be taken\n";
                out.write(finishedMessage);
                out.write(metaDataFileMessage);
                log.info(finishedMessage);
                log.info(metaDataFileMessage);
            }

            // Each row is preceded by a line break and joins creation time, file, action and type
            // with commas, without quoting.
            for (Action action : actions) {
                out.newLine();
                String line = simpleDateFormat.format(action.getCreationTime()) + ',' + action.getFile() + ','
                        + action.getAction() + ',' + action.getType();
                out.write(line);
            }

        } catch (IOException e) {
            log.error("Error when trying to write the outputfile " + outputFile, e);
        }
    }

    /**
     * Builds one Rule per configured lifetime rule, in configuration order. eventTypes resolves
     * event-type ids; an id it does not know is logged and that event rule dropped, rather than
     * failing the whole load.
     */
    public static Rules createFromCastor(DataManagementComplexType castorRules, ArchiveEventTypes eventTypes) {
        File outputFile = new File(castorRules.getOutputFile());
        Rules rules = new Rules(outputFile);
        for (int i = 0; i < castorRules.getLifeTimeRulesCount(); i++) {
            RuleComplexType castorRule = castorRules.getLifeTimeRules(i);
            String basePath = castorRule.getBasePath();
            TimeSpan timeSpan =
                ArchiveCastorUtils.createTimeSpanObjectFromCastor(castorRule.getDefaultLifeTime());
            String action = castorRule.getDefaultAction();
            // The simulated, observed and external-forecast sections each become three parallel
            // arrays indexed alike: entry j's lifetime, action and source id sit at index j of
            // each array. A section with no entries yields empty arrays, not null.
            int lifeTimeSimulatedDataSetsCount = castorRule.getLifeTimeSimulatedDataSetsCount();
            TimeSpan[] lifeTimeSimulated = new TimeSpan[lifeTimeSimulatedDataSetsCount];
            String[] actionSimulated = new String[lifeTimeSimulatedDataSetsCount];
            String[] sourceIds = new String[lifeTimeSimulatedDataSetsCount];
            for (int j = 0; j < lifeTimeSimulatedDataSetsCount; j++) {
                TimeSeriesLifeTimeComplexType timeSeries = castorRule.getLifeTimeSimulatedDataSets(j);
                TimeSpan lifeTime = getTimeSpan(timeSeries);
                lifeTimeSimulated[j] = lifeTime;
                actionSimulated[j] = getAction(timeSeries);
                sourceIds[j] = getSourceId(timeSeries);
            }
            int lifeTimeObservedDataSetsCount = castorRule.getLifeTimeObservedDataSetsCount();
            TimeSpan[] lifeTimeObservedDataSets = new TimeSpan[lifeTimeObservedDataSetsCount];
            String[] actionObservedDataSets = new String[lifeTimeObservedDataSetsCount];
            String[] sourceIdObservedDataSets = new String[lifeTimeObservedDataSetsCount];
            for (int j = 0; j < lifeTimeObservedDataSetsCount; j++) {
                TimeSeriesLifeTimeComplexType timeseries = castorRule.getLifeTimeObservedDataSets(j);
                TimeSpan lifeTime = getTimeSpan(timeseries);
                lifeTimeObservedDataSets[j] = lifeTime;
                actionObservedDataSets[j] = getAction(timeseries);
                sourceIdObservedDataSets[j] = getSourceId(timeseries);
            }

            int lifeTimeExternalForecastDataSetsCount = castorRule.getLifeTimeExternalForecastDataSetsCount();
            TimeSpan[] lifetimeExternalForecastDataSets = new TimeSpan[lifeTimeExternalForecastDataSetsCount];
            String[] actionExternalForecastDataSets = new String[lifeTimeExternalForecastDataSetsCount];
            String[] sourceIdExternalForecastDataSets = new String[lifeTimeExternalForecastDataSetsCount];
            for (int j = 0; j < lifeTimeExternalForecastDataSetsCount; j++) {
                TimeSeriesLifeTimeComplexType timeSeries = castorRule.getLifeTimeExternalForecastDataSets(j);
                TimeSpan lifeTime = getTimeSpan(timeSeries);
                lifetimeExternalForecastDataSets[j] = lifeTime;
                actionExternalForecastDataSets[j] = getAction(timeSeries);
                sourceIdExternalForecastDataSets[j] = getSourceId(timeSeries);
            }
            // Messages, configuration and rating-curve sections are single optional entries; when
            // one is absent the helpers give TimeSpan.NONE and a null action.
            TimeSpan messagesLifeTime = getTimeSpan(castorRule.getLifeTimeMessagesDataSets());
            String messagesAction = getAction(castorRule.getLifeTimeMessagesDataSets());

            TimeSpan configurationLifetime = getTimeSpan(castorRule.getLifeTimeConfigurationDataSets());
            String configurationAction = getAction(castorRule.getLifeTimeConfigurationDataSets());

            TimeSpan ratingCurveLifeTime = getTimeSpan(castorRule.getLifeTimeRatingCurveDataSets());
            String ratingCurveAction = getAction(castorRule.getLifeTimeRatingCurveDataSets());

            // If two event rules name the same type, the later one replaces the earlier in this
            // map.
            Map<ArchiveEventType, TimeSpan> eventLifeTimes = new HashMap<ArchiveEventType, TimeSpan>();
            for (int j = 0; j < castorRule.getEventRuleCount(); j++) {
                EventRuleComplexType castorEventRule = castorRule.getEventRule(j);
                ArchiveEventType eventType = eventTypes.getArchiveEventType(castorEventRule.getEventTypeId());
                if (eventType == null) {
                    log.error("Unknown event type " + castorEventRule.getEventTypeId() + " detected");
                } else {
                    TimeSpan eventLifeTime =
                        ArchiveCastorUtils.createTimeSpanObjectFromCastor(castorEventRule.getLifeTime());
                    eventLifeTimes.put(eventType, eventLifeTime);
                }
            }
            // Arguments are positional and many share a type, so swapping two arrays or two
            // strings would still compile but mix up the categories.
            Rule extractedRule =
                new Rule(basePath, timeSpan, action, lifeTimeSimulated, actionSimulated, sourceIds,
                    lifeTimeObservedDataSets, actionObservedDataSets, sourceIdObservedDataSets,
                    lifetimeExternalForecastDataSets, actionExternalForecastDataSets, sourceIdExternalForecastDataSets,
                    messagesLifeTime, messagesAction, configurationLifetime, configurationAction, ratingCurveLifeTime,
                    ratingCurveAction, eventLifeTimes);
            rules.add(extractedRule);
        }
        return rules;
    }

    public void add(Rule rule) {
        rules.add(rule);
    }

    /**
     * Both getTimeSpan overloads map a missing section to TimeSpan.NONE instead of null, so Rule
     * always receives a span; they differ only in the Castor type they accept.
     */
    private static TimeSpan getTimeSpan(LifeTimeComplexType timeSeries) {
        if (timeSeries == null) {
            return TimeSpan.NONE;
        } else {
            return ArchiveCastorUtils.createTimeSpanObjectFromCastor(timeSeries.getLifeTime());
        }
    }

    private static TimeSpan getTimeSpan(TimeSeriesLifeTimeComplexType timeSeries) {
        if (timeSeries == null) {
            return TimeSpan.NONE;
        } else {
            return ArchiveCastorUtils.createTimeSpanObjectFromCastor(timeSeries.getLifeTime());
        }
    }

    /**
     * The getAction overloads return null for a missing section, so a null action reaching Rule
     * means that section was not configured.
     */
    private static String getAction(LifeTimeComplexType timeSeries) {
        if (timeSeries == null) {
            return null;
        } else {
            return timeSeries.getAction();
        }
    }

    private static String getAction(TimeSeriesLifeTimeComplexType timeSeries) {
        if (timeSeries == null) {
            return null;
        } else {
            return timeSeries.getAction();
        }
    }

    /**
     * A missing entry gives a null source id, matching getAction.
     */
    private static String getSourceId(TimeSeriesLifeTimeComplexType timeSeries) {
        if (timeSeries == null) {
            return null;
        } else {
            return timeSeries.getSourceId();
        }
    }
}
