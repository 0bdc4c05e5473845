/*
 * Holds one stored index record of a snapshot: area, relative paths of the metadata file and the
 * snapshot, a time span, the record and data set creation times and a file size. Equality and hash
 * use only the two relative paths, while ordering uses only elasticSearchRecordCreationTime, so
 * compareTo returning 0 does not imply equals. getRelativeUrls exposes both paths for callers that
 * need the files behind the record.
 */
package nl.ixvodex.archive.util.metadata.snapshot;

import java.util.ArrayList;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class SnapShotMetaDataRecord implements MetaDataRecord {

    private String areaId = null;
    private String relativePathMetaDataFile = null;
    private String relativePathSnapShot = null;
    /**
     * With these defaults startTime is greater than endTime, so an unfilled record has an inverted
     * span; creation times default to Long.MIN_VALUE and the size to 0.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    private long dataSetCreationTime = Long.MIN_VALUE;
    private long fileSize = 0;

    public SnapShotMetaDataRecord() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance with the same two paths also counts as equal;
        // areaId, times and size are ignored.
        if (!(o instanceof SnapShotMetaDataRecord)) return false;
        SnapShotMetaDataRecord that = (SnapShotMetaDataRecord) o;
        return Objects.equals(relativePathMetaDataFile, that.relativePathMetaDataFile) && Objects.equals(relativePathSnapShot, that.relativePathSnapShot);
    }

    @Override
    public int hashCode() {
        // Combines the same two paths as equals, with null counting as 0, so two records with both
        // paths null hash to 0.
        int result = relativePathMetaDataFile != null ? relativePathMetaDataFile.hashCode() : 0;
        result = 31 * result + (relativePathSnapShot != null ? relativePathSnapShot.hashCode() : 0);
        return result;
    }

    /**
     * No range checks are made; any longs, including the default sentinels, are accepted.
     */
    public SnapShotMetaDataRecord(String areaId, String relativePathMetaDataFile, String relativePathSnapShot, long startTime, long endTime,
                                  long elasticSearchRecordCreationTime, long dataSetCreationTime, long fileSize) {

        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathSnapShot = relativePathSnapShot;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.fileSize = fileSize;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    @Override
    public int compareTo(Object o) {
        if (this == o) return 0;
        // A null argument sorts after this record; an object of another type throws
        // ClassCastException.
        if (o == null) return -1;
        SnapShotMetaDataRecord that = (SnapShotMetaDataRecord) o;
        if (that.elasticSearchRecordCreationTime == this.elasticSearchRecordCreationTime) {
            return 0;
        }
        // Orders newest first: with this at 100 and that at 200 the result is 1, so this sorts
        // after that. Comparing rather than subtracting keeps Long.MIN_VALUE defaults from
        // overflowing.
        return that.elasticSearchRecordCreationTime > this.elasticSearchRecordCreationTime ? 1 : -1;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathSnapShot() {
        return relativePathSnapShot;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    @Override
    public ArrayList<String> getRelativeUrls() {
        // Builds a new list on every call with two entries in fixed order, metadata path then
        // snapshot path, nulls kept if a path is unset.
        ArrayList<String> relativeUrls = new ArrayList<>();
        relativeUrls.add(relativePathMetaDataFile);
        relativeUrls.add(relativePathSnapShot);
        return relativeUrls;
    }
}
