/*
 * Serves as a flat record for one external-forecast metadata file: area, source ids, the metadata
 * file path, the NetCDF file paths, a period, file sizes, the external forecast time and the data
 * set creation time. Two records are equal when they have the same metadata path and the same
 * NetCDF paths, in any order. hashCode uses only the metadata path, which stays consistent with
 * equals because equal records share that path. compareTo orders records by external forecast
 * time, ascending.
 */
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.FileSizeProvider;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class ExternalForecastMetaDataRecord implements MetaDataRecord, FileSizeProvider {

    private String areaId = null;
    /**
     * Filled from a Set in the constructor, so its order follows that set's iteration order.
     */
    private List<String> sourceId = null;
    private String relativePathMetaDataFile = null;
    /**
     * These lists start empty for the no-argument constructor and are replaced by the caller's
     * lists in the full constructor.
     */
    private List<String> netcdfFiles = new ArrayList<String>();
    private long startTime = 0;
    private long endTime = 0;
    private long elasticSearchRecordCreationTime = 0;
    private long fileSize = 0;
    private List<Long> fileSizePerDataType = new ArrayList<Long>();
    private long externalForecastTime = 0;
    private long dataSetCreationTime = 0;

    public ExternalForecastMetaDataRecord() {
    }

    /**
     * Gives a read-only view of the stored list; the view reflects any changes made through the
     * caller's original list.
     */
    public List<Long> getFileSizePerDataType() {
        return Collections.unmodifiableList(fileSizePerDataType);
    }

    @Override
    public boolean equals(Object e) {
        if (this == e) return true;
        if (!(e instanceof ExternalForecastMetaDataRecord))
            return false;

        ExternalForecastMetaDataRecord other = (ExternalForecastMetaDataRecord) e;
        // A null metadata path equals only a null one, as in hashCode.
        if (!Objects.equals(this.relativePathMetaDataFile, other.relativePathMetaDataFile))
            return false;

        // Equal sizes plus containment make the order irrelevant: [a, b] and [b, a] compare equal.
        if (netcdfFiles.size() != other.netcdfFiles.size())
            return false;

        for (int i = 0; i < netcdfFiles.size(); i++) {
            if (!other.netcdfFiles.contains(netcdfFiles.get(i)))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing only the metadata path is enough, because equals already requires equal paths.
        return relativePathMetaDataFile != null ? relativePathMetaDataFile.hashCode() : 0;
    }

    public ExternalForecastMetaDataRecord(
            String areaId, Set<String> sourceId,
            String relativePathMetaDataFile,
            List<String> netcdfFiles,
            long startTime,
            long endTime,
            long elasticSearchRecordCreationTime,
            long fileSize,
            List<Long> fileSizePerDataType,
            long externalForecastTime,
            long dataSetCreationTime) {

        this.areaId = areaId;
        // Copies the set into a new list, so later changes to the caller's set do not affect this
        // record.
        this.sourceId = new ArrayList<String>(sourceId);
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        // netcdfFiles and fileSizePerDataType are stored by reference and stay shared with the
        // caller.
        this.netcdfFiles = netcdfFiles;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.fileSize = fileSize;
        this.fileSizePerDataType = fileSizePerDataType;
        this.externalForecastTime = externalForecastTime;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    /**
     * Sorts in ascending order of externalForecastTime, the opposite direction to the edited-data
     * record: 100 against 200 gives -1. A null argument gives -1.
     */
    public int compareTo(Object otherRecord) {

        if (this == otherRecord)
            return 0;

        if (otherRecord == null)
            return -1;

        ExternalForecastMetaDataRecord other = (ExternalForecastMetaDataRecord) otherRecord;
        if (this.externalForecastTime == other.externalForecastTime)
            return 0;
        else
            return (this.externalForecastTime > other.externalForecastTime) ? 1 : -1;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public List<String> getSourceId() {
        return sourceId;
    }

    /**
     * Returns the stored list itself, so changes made through it also alter equals and
     * getRelativeUrls.
     */
    public List<String> getNetcdfFiles() {
        return netcdfFiles;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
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

    public long getFileSize() {
        return fileSize;
    }

    public long getExternalForecastTime() {
        return externalForecastTime;
    }

    /**
     * Returns a new list with the metadata path first, then the NetCDF paths in list order.
     */
    public ArrayList<String> getRelativeUrls() {
        ArrayList<String> relativeUrls = new ArrayList<String>();
        relativeUrls.add(relativePathMetaDataFile);
        relativeUrls.addAll(netcdfFiles);
        return relativeUrls;
    }
}
