/*
 * Flat record for one archived rating-curves file: its area, the relative paths of its metadata
 * file and its curves file, a time span, a file size and two creation times. Equality and hash use
 * only the two paths, so records that differ in area, times or size count as equal. compareTo
 * orders records by elasticSearchRecordCreationTime, newest first. getRelativeUrls lists both
 * paths, metadata path first.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.util.ArrayList;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class RatingCurvesMetaDataRecord implements MetaDataRecord {

    private String areaId = null;
    private String relativePathMetaDataFile = null;
    private String relativePathRatingCurvesFile = null;

    /**
     * Long.MIN_VALUE marks an unset value. The no-argument constructor leaves all long fields at
     * it and all strings null.
     */
    private long startTime = Long.MIN_VALUE;
    private long endTime = Long.MIN_VALUE;
    private long fileSize = Long.MIN_VALUE;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    private long dataSetCreationTime = Long.MIN_VALUE;

    public RatingCurvesMetaDataRecord()
    {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RatingCurvesMetaDataRecord)) return false;
        RatingCurvesMetaDataRecord that = (RatingCurvesMetaDataRecord) o;
        // Only the two paths are compared; areaId, times and size are ignored. The instanceof
        // check lets a subclass instance compare equal.
        return Objects.equals(relativePathMetaDataFile, that.relativePathMetaDataFile) && Objects.equals(relativePathRatingCurvesFile, that.relativePathRatingCurvesFile);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counting as 0, combined with the factor
        // 31, so equal records always hash alike.
        int result = relativePathMetaDataFile != null ? relativePathMetaDataFile.hashCode() : 0;
        result = 31 * result + (relativePathRatingCurvesFile != null ? relativePathRatingCurvesFile.hashCode() : 0);
        return result;
    }

    public RatingCurvesMetaDataRecord(
           String areaId,
           String relativePathMetaDataFile, String relativePathRatingCurvesFile,
           long startTime, long endTime, long fileSize, long elasticSearchRecordCreationTime, long dataSetCreationTime)
    {
        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathRatingCurvesFile = relativePathRatingCurvesFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public long getDataSetCreationTime() {return dataSetCreationTime;}
    public String getRelativePathRatingCurvesFile() {return relativePathRatingCurvesFile;}
    public String getAreaId() {return areaId;}

    public String getRelativePathMetaDataFile() {return relativePathMetaDataFile;}
    public long getStartTime() {return startTime;}
    public long getEndTime() {return endTime;}
    @Override
    public long getFileSize() {return fileSize;}
    @Override
    public long getElasticSearchRecordCreationTime() {return elasticSearchRecordCreationTime;}

    @Override
    public int compareTo(Object o) {
        if (this == o) return 0;
        // A null argument returns -1 instead of throwing. The cast below throws ClassCastException
        // for any other type.
        if (o == null) return -1;
        final RatingCurvesMetaDataRecord other = (RatingCurvesMetaDataRecord) o;
        // The order is descending. If this record's time is 100 and the other's is 200, the method
        // returns 1, so the newer record sorts first. Equal times return 0 even when the paths
        // differ, so this order does not agree with equals.
        if(other.elasticSearchRecordCreationTime == elasticSearchRecordCreationTime) return 0;
        return (other.elasticSearchRecordCreationTime > elasticSearchRecordCreationTime) ? 1 : -1;
    }

    @Override
    public ArrayList<String> getRelativeUrls()
    {
        // Always two elements, metadata path first. A null path is added as a null element.
        final ArrayList<String> urls = new ArrayList<>();
        urls.add(relativePathMetaDataFile);
        urls.add(relativePathRatingCurvesFile);
        return urls;
    }
}
