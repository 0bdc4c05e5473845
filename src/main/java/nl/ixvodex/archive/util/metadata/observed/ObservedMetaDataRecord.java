/*
 * Flat record for one observed NetCDF file together with the metadata file that lists it, carrying
 * its area, source, period, threshold crossings, size and creation times. equals and hashCode use
 * only the two relative paths, whereas compareTo orders records by start time alone.
 * getRelativeUrls returns both paths, and getFileSizePerDataType spreads the file size over slots
 * chosen by the value type.
 */
package nl.ixvodex.archive.util.metadata.observed;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.archive.util.metadata.FileSizeProvider;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class ObservedMetaDataRecord implements MetaDataRecord, FileSizeProvider {

    private String areaId = null;
    /**
     * Selects the slot that getFileSizePerDataType fills: 0 and 1 each have a slot, and any other
     * value counts toward neither.
     */
    private int timeSeriesValueType;
    private String sourceId = null;
    private String relativePathMetaDataFile = null;
    private String relativePathNetcdfFile = null;
    /**
     * MAX_VALUE and MIN_VALUE mark an unset period, and the later Long.MIN_VALUE defaults likewise
     * mark values that have not been set.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;
    private List<String> thresholdCrossings = new ArrayList<>();
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    private long fileSize = Long.MIN_VALUE;
    private long dataSetCreationTime = Long.MIN_VALUE;

    public ObservedMetaDataRecord() {
    }

    @Override
    public String toString() {
        // Prints only the area, source and the two paths; times, sizes and crossings are left out.
        return "ObservedMetaDataRecord{" +
                "areaId='" + areaId + '\'' +
                ", sourceId='" + sourceId + '\'' +
                ", relativePathMetaDataFile='" + relativePathMetaDataFile + '\'' +
                ", relativePathNetcdfFile='" + relativePathNetcdfFile + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof ObservedMetaDataRecord)) return false;

        ObservedMetaDataRecord that = (ObservedMetaDataRecord) o;

        if (!relativePathMetaDataFile.equals(that.relativePathMetaDataFile)) return false;
        return relativePathNetcdfFile.equals(that.relativePathNetcdfFile);

    }

    @Override
    public int hashCode() {
        int result = relativePathMetaDataFile.hashCode();
        result = 31 * result + relativePathNetcdfFile.hashCode();
        return result;
    }

    public ObservedMetaDataRecord(int timeSeriesValueType, String areaId, List<String> thresholdCrossings, String sourceId, String relativePathMetaDataFile, String relativePathNetcdfFile, long startTime, long endTime, long elasticSearchRecordCreationTime, long fileSize, long dataSetCreationTime) {
        // areaId must not be null because it is interned directly, while sourceId may be null.
        // Interning lets many records share a single instance of each repeated id.
        this.areaId = areaId.intern();
        this.sourceId = sourceId == null ? null : sourceId.intern();
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.endTime = endTime;
        // The caller's list is stored by reference, so later changes to that list show through
        // getThresholdCrossings.
        this.thresholdCrossings = thresholdCrossings;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.fileSize = fileSize;
        this.timeSeriesValueType = timeSeriesValueType;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getFileSize() {
        return fileSize;
    }


    @Override
    public int compareTo(Object o) {
        if (this == o) return 0;
        if (o == null) return -1;
        ObservedMetaDataRecord that = (ObservedMetaDataRecord) o;
        if (this.startTime == that.startTime) return 0;
        return this.startTime > that.startTime ? 1 : -1;
    }

    public int getTimeSeriesValueType() {
        return timeSeriesValueType;
    }


    public List<String> getThresholdCrossings() {
        return thresholdCrossings;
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

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    /**
     * Returns a new list on each call, with the metadata file path first and the NetCDF file path
     * second.
     */
    @Override
    public ArrayList<String> getRelativeUrls() {
        final ArrayList<String> list = new ArrayList<>();
        list.add(relativePathMetaDataFile);
        list.add(relativePathNetcdfFile);
        return list;
    }

    @Override
    public List<Long> getFileSizePerDataType() {
        // Three slots: the first is always 0, the second holds fileSize for value type 0, and the
        // third holds fileSize for value type 1. For example, type 1 with fileSize 500 gives [0,
        // 0, 500].
        final ArrayList<Long> list = new ArrayList<>();
        list.add(0L);
        list.add(timeSeriesValueType == 0 ? fileSize : 0L);
        list.add(timeSeriesValueType == 1 ? fileSize : 0L);
        return list;
    }
}
