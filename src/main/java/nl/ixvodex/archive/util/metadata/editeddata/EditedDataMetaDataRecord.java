/*
 * Holds the metadata of one edited-data item: the user and area, the relative paths of a PI XML
 * file and of its metadata file, a period, a creation time, the set of edited files, a file size
 * and the creation time of its search record. The full constructor copies everything in once, and
 * the getters only read it back. getRelativeUrls gives the two stored paths as a list. compareTo
 * orders records by search-record creation time, newest first.
 */
package nl.ixvodex.archive.util.metadata.editeddata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.util.Period;

public class EditedDataMetaDataRecord implements MetaDataRecord {
    private String userId = null;
    private String areaId = null;
    private String relativePathPiXmlFile = null;
    private String relativePathMetaDataFile = null;
    private long startTime = 0;
    private long endTime = 0;
    private long creationTime = 0;
    /**
     * With the no-argument constructor, fileSize and elasticSearchRecordCreationTime stay at
     * Long.MIN_VALUE, while the times above stay 0 and the strings stay null.
     */
    private long fileSize = Long.MIN_VALUE;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    /**
     * Stays null when the no-argument constructor is used.
     */
    private Set<String> editedFiles = null;

    public EditedDataMetaDataRecord() {
    }

    public EditedDataMetaDataRecord(
            String userId,
            String areaId,
            String relativePathMetaDataFile,
            String relativePathPiXmlFile,
            Period period,
            long creationTime,
            Set<String> editedFiles,
            long fileSize,
            long elasticSearchRecordCreationTime) {

        this.userId = userId;
        this.areaId = areaId;
        this.relativePathPiXmlFile = relativePathPiXmlFile;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        // Only the start and end longs are kept, so the record holds no reference to the Period;
        // period must be non-null.
        this.startTime = period.getStartTime();
        this.endTime = period.getEndTime();
        this.creationTime = creationTime;
        // Collections.unmodifiableSet wraps the caller's set without copying it, so later changes
        // the caller makes to that set show through this view.
        this.editedFiles = Collections.unmodifiableSet(editedFiles);
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getAreaId() {
        return areaId;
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

    public Set<String> getEditedFiles() {
        // Wraps the already read-only view again, so callers still cannot add or remove edited
        // files.
        return Collections.unmodifiableSet(editedFiles);
    }

    public String getRelativePathPiXmlFile() {
        return relativePathPiXmlFile;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Builds a new list on every call, with the metadata file path first and the PI XML path
     * second; either entry is null if it was never set.
     */
    public ArrayList<String> getRelativeUrls() {
        ArrayList<String> relativeUrls = new ArrayList<String>();
        relativeUrls.add(relativePathMetaDataFile);
        relativeUrls.add(relativePathPiXmlFile);
        return relativeUrls;
    }

    @Override
    public int compareTo(Object otherEditedData) {

        if (this == otherEditedData)
            return 0;

        if (otherEditedData == null)
            return -1;

        EditedDataMetaDataRecord other = (EditedDataMetaDataRecord) otherEditedData;
        if (other.elasticSearchRecordCreationTime == this.elasticSearchRecordCreationTime)
            return 0;
        else
            return (other.elasticSearchRecordCreationTime > this.elasticSearchRecordCreationTime) ? 1 : -1;
    }
}
