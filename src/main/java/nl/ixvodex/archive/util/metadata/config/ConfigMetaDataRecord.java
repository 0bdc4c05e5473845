/*
 * One index record for a config data set: the relative paths of its metadata and config files, its
 * area, times in epoch milliseconds and a file size. Identity for equals and hashCode is the pair
 * of relative paths. Ordering by compareTo uses only the index record creation time, newest first.
 * Records with different paths but the same creation time therefore compare as 0 while not being
 * equal.
 */
package nl.ixvodex.archive.util.metadata.config;

import java.util.ArrayList;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;

/**
 * Record of index configmetadata: one configuration data set.
 */
public class ConfigMetaDataRecord implements MetaDataRecord {

    private String areaId = null;
    private String relativePathMetaDataFile = null;
    private String relativePathConfigFile = null;
    /**
     * The defaults put start after end, the same inverted order as Period.NEVER, and the other
     * times at Long.MIN_VALUE, so a record from the no-argument constructor carries no usable time
     * range.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    private long dataSetCreationTime = Long.MIN_VALUE;
    private long fileSize = 0;

    public ConfigMetaDataRecord() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigMetaDataRecord)) return false;
        ConfigMetaDataRecord that = (ConfigMetaDataRecord) o;
        // Only the two relative paths decide equality; area, times and size are ignored, and a
        // null path counts as equal to null.
        return Objects.equals(relativePathMetaDataFile, that.relativePathMetaDataFile) && Objects.equals(relativePathConfigFile, that.relativePathConfigFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(relativePathMetaDataFile, relativePathConfigFile);
    }

    /**
     * Sorts newest first: with this at 5 and that at 9, that is newer, so 1 is returned and this
     * sorts after it. A null argument gives -1, placing this record before it. Any other type
     * fails the cast with ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (this == o) return 0;
        if (o == null) return -1;
        ConfigMetaDataRecord that = (ConfigMetaDataRecord) o;
        if (that.elasticSearchRecordCreationTime == this.elasticSearchRecordCreationTime) {
            return 0;
        }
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

    public String getRelativePathConfigFile() {
        return relativePathConfigFile;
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

    /**
     * Builds a new list on each call, metadata path first and config path second; a null path is
     * added as null.
     */
    @Override
    public ArrayList<String> getRelativeUrls() {
        ArrayList<String> relativeUrls = new ArrayList<>();
        relativeUrls.add(relativePathMetaDataFile);
        relativeUrls.add(relativePathConfigFile);
        return relativeUrls;
    }
}
