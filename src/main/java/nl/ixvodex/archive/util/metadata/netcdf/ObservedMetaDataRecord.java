/*
 * Holds the metadata of one archived netcdf file, with its paths, area and source ids, time span,
 * time series records, threshold crossing ids, creation time, file size and archive time. It
 * implements MetaDataRecord, which sorts records by the metadata file's relative path and reports
 * both relative paths as the record's URLs. Unset long fields hold MIN or MAX sentinels.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

public class ObservedMetaDataRecord implements MetaDataRecord {
    private String areaId = null;
    private String sourceId = null;
    private String relativePathMetaDataFile = null;
    private String relativePathNetcdfFile = null;
    /**
     * The no-argument constructor leaves an inverted span, with start at MAX and end at MIN, so
     * any real time compared against it replaces both.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;
    private ArrayList<TimeSeriesRecord> timeSeries = new ArrayList<TimeSeriesRecord>();
    private List<String> thresholdCrossings = new ArrayList<String>();
    private long creationTime = Long.MIN_VALUE;
    private long fileSize = Long.MIN_VALUE;
    private long archiveTime = Long.MIN_VALUE;

    public ObservedMetaDataRecord() {
    }

    public ObservedMetaDataRecord(String areaId, List<String> thresholdCrossings, String sourceId, String relativePathMetaDataFile, String relativePathNetcdfFile, long startTime, long endTime, ArrayList<TimeSeriesRecord> timeSeries, long creationTime, long fileSize, long archiveTime) {
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.endTime = endTime;
        // Both lists are kept by reference, so later changes by the caller show through the
        // getters.
        this.timeSeries = timeSeries;
        this.thresholdCrossings = thresholdCrossings;
        this.creationTime = creationTime;
        this.fileSize = fileSize;
        this.archiveTime = archiveTime;
        // areaId is interned with no null check, so a null area id throws here. sourceId is
        // interned only when present. Interning lets many records share one instance per distinct
        // id.
        this.areaId = this.areaId.intern();
        if (sourceId != null)
            this.sourceId = sourceId.intern();
    }
    public long getArchiveTime() { 
        return archiveTime;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with any other type throws ClassCastException. Both records need a non-null
        // metadata path.
        ObservedMetaDataRecord that = (ObservedMetaDataRecord) o;
        return this.relativePathMetaDataFile.compareTo(that.relativePathMetaDataFile);
    }

    public List<String> getThresholdCrossings() {
        return thresholdCrossings;
    }

    public ArrayList<TimeSeriesRecord> getTimeSeries() {
        return timeSeries;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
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

    @Override
    public long getElasticSearchRecordCreationTime() {
        return creationTime;
    }

    @Override
    public ArrayList<String> getRelativeUrls() {
        // Builds a new list on each call, with the metadata path first and the netcdf path second.
        // Both entries are null for a record made with the no-argument constructor.
        ArrayList<String> relativeUrls = new ArrayList<String>();
        relativeUrls.add(relativePathMetaDataFile);
        relativeUrls.add(relativePathNetcdfFile);
        return relativeUrls;
    }
}
