/*
 * Holds the metadata of one archived log file in memory and turns it into the Castor type that
 * LogFileMetaDataWriter marshals to XML; LogFileMetaDataReader builds instances the other way from
 * a parsed file. All fields are set once in the constructor, so the MetaData queries (area and
 * period match, event filter, creation time) read only that fixed state. Times are epoch
 * milliseconds and are converted in GMT when serialised.
 */
package nl.ixvodex.archive.util.metadata.logs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.fews.castor.archive.LogsMetaDataComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.Level;

public class LogFileMetaData
        implements MetaData {

    private final String areaId;
    private final Set<String> eventCodes;
    private final Level level;
    private final File metaDataFile;
    private final File logFile;
    private final long startTime;
    private final long endTime;
    private final long creationTime;

    public LogFileMetaData(String areaId, Set<String> eventCodes, Level level, File metaDataFile, File logFile,
                           long startTime, long endTime, long creationTime) {
        this.areaId = areaId;
        // Copies the caller's set, so later changes to it do not reach this instance; a null set
        // throws a NullPointerException here.
        this.eventCodes = new HashSet<>(eventCodes);
        this.level = level;
        this.metaDataFile = metaDataFile;
        this.logFile = logFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.creationTime = creationTime;
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        // True only when the area ids match and the requested period has time in common with
        // startTime..endTime, as decided by Period.isAnyTimeCommon.
        return TextUtils.equals(areaId, this.areaId) && period.isAnyTimeCommon(new Period(startTime, endTime));
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        // Depends only on the event type, so every log metadata instance gives the same answer for
        // a given event.
        return eventType.hasLogs();
    }

    @Override
    public long getDataSetCreationTime() {
        return creationTime;
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    public LogsMetaDataComplexType createComplexType() {
        LogsMetaDataComplexType c = new LogsMetaDataComplexType();
        c.setAreaId(areaId);

        // The level is optional; when null the element stays unset, and the reader maps the
        // missing value back to null.
        if (level != null) {
            c.setLevel(level.toString());
        }

        for (String eventCode : eventCodes) {
            c.addEventCode(eventCode);
        }

        // All three times pass through DateUtils.roundTimeToWholeSeconds and are written in GMT,
        // the same zone the reader uses to parse them.
        c.setStartTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(startTime), TimeZoneUtils.GMT));
        c.setEndTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(endTime), TimeZoneUtils.GMT));
        c.setCreationTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(creationTime), TimeZoneUtils.GMT));
        // Only the file name is stored; the reader resolves it against the metadata file's parent
        // directory, so the log file is expected to sit next to its metadata file.
        c.setRelativeFilePath(logFile.getName());

        return c;
    }

    public String getAreaId() {
        return areaId;
    }

    /**
     * Returns the internal set itself, not a copy or a read-only view.
     */
    public Set<String> getEventCodes() {
        return eventCodes;
    }

    public Level getLevel() {
        return level;
    }

    public File getLogFile() {
        return logFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
