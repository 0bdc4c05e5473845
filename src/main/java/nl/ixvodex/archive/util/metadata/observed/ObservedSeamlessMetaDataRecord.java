/*
 * Holds the metadata of one observed seamless NetCDF file: its relative path, time span,
 * parameter, location, module instance, qualifier, time step, ensemble and type identifiers, and
 * file size. Identity rests on the relative path alone, because equals and hashCode use only that
 * field. compareTo orders records by start time only, so two records for different files with the
 * same start time compare as 0 but are not equal. The list fields are exposed through read-only
 * views, and size reports the number of location ids.
 */
package nl.ixvodex.archive.util.metadata.observed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;

/**
 * Data structure object to represent an observed seamless metadata record.
 */
public class ObservedSeamlessMetaDataRecord implements MetaDataRecord, TimeSeriesSizeProvider {

    private String relativePathNetcdfFile = null;
    /**
     * The no-argument constructor leaves startTime at Long.MAX_VALUE and endTime at
     * Long.MIN_VALUE; the full constructor overwrites both with the given values.
     */
    private long startTime = Long.MAX_VALUE;
    private int valueType;
    private long endTime = Long.MIN_VALUE;
    /**
     * -1 is the value the no-argument constructor leaves in both type fields.
     */
    private int timeSeriesValueType = -1;
    private String parameterId = null;
    private String archiveParameterId = null;
    private List<String> locationId = null;
    private List<String> moduleInstanceId = null;
    private String qualifiersIds = null;
    private List<String> archiveLocationId = null;
    private String timeStepId = null;
    private String ensembleId = null;
    private int timeSeriesType = -1;

    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    private long fileSize = Long.MIN_VALUE;

    public ObservedSeamlessMetaDataRecord() {
        super();
    }

    @Override
    public String toString() {
        return "ObservedMetaDataRecord{" +
                ", relativePathNetcdfFile='" + relativePathNetcdfFile + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof ObservedSeamlessMetaDataRecord)) return false;

        ObservedSeamlessMetaDataRecord record = (ObservedSeamlessMetaDataRecord) o;
        // Only the relative path is compared; start time, locations and every other field are
        // ignored, which keeps equals in step with hashCode.
        return relativePathNetcdfFile.equals(record.relativePathNetcdfFile);

    }

    @Override
    public int size() {
        // The number of location ids serves as the time series size: a record built with three
        // location ids returns 3.
        return locationId.size();
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal records always produce equal
        // hash codes.
        return relativePathNetcdfFile.hashCode();
    }

    /**
     * @param relativePathNetcdfFile relative path netcdf file
     * @param startTime              start time
     * @param valueType              value type
     * @param endTime                end time
     * @param timeSeriesValueType    time series value type
     * @param parameterId            parameter id
     * @param archiveParameterId     archive parameter id
     * @param locationIds            location id
     * @param moduleInstanceIds      module instance id
     * @param qualifiersIds          qualifiers id's
     * @param archiveLocationIds     archive location id
     * @param timeStepId             time step id
     * @param ensembleId             ensemble id
     * @param timeSeriesType         time series type
     * @param fileSize               file size
     */
    public ObservedSeamlessMetaDataRecord(String relativePathNetcdfFile, long startTime, int valueType, long endTime,
                                          int timeSeriesValueType, String parameterId, String archiveParameterId, List<String> locationIds,
                                          List<String> moduleInstanceIds, String qualifiersIds, List<String> archiveLocationIds, String timeStepId, String ensembleId,
                                          int timeSeriesType, long fileSize) {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.valueType = valueType;
        this.endTime = endTime;
        this.timeSeriesValueType = timeSeriesValueType;
        this.parameterId = parameterId;
        this.archiveParameterId = archiveParameterId;
        // unmodifiableList wraps the caller's list without copying it, so later changes to that
        // list show through here, while callers of the getters cannot modify it; a null list
        // throws NullPointerException.
        this.locationId = Collections.unmodifiableList(locationIds);
        this.moduleInstanceId = Collections.unmodifiableList(moduleInstanceIds);
        this.qualifiersIds = qualifiersIds;
        this.archiveLocationId = Collections.unmodifiableList(archiveLocationIds);
        this.timeStepId = timeStepId;
        this.ensembleId = ensembleId;
        this.timeSeriesType = timeSeriesType;

        this.fileSize = fileSize;
    }

    public String getParameterId() {
        return this.parameterId;
    }

    public String getTimeStepId() {
        return this.timeStepId;
    }

    public String getEnsembleId() {
        return this.ensembleId;
    }

    public int getTimeSeriesType() {
        return this.timeSeriesType;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int compareTo(Object o) {
        if (this == o)
            return 0;
        // A null argument returns -1, so this record sorts before null.
        if (o == null)
            return -1;
        // Any object that is not an ObservedSeamlessMetaDataRecord fails this cast with
        // ClassCastException.
        ObservedSeamlessMetaDataRecord record = (ObservedSeamlessMetaDataRecord) o;

        // Start times are compared with relational operators rather than by subtraction, so large
        // long differences cannot overflow: start 100 against 200 gives -1, 300 against 200 gives
        // 1, and equal starts give 0 whatever the paths.
        if (startTime == record.startTime)
            return 0;
        return startTime > record.startTime ? 1 : -1;
    }

    public int getTimeSeriesValueType() {
        return timeSeriesValueType;
    }

    public int getValueType() {
        return valueType;
    }

    public String getArchiveParameterId() {
        return archiveParameterId;
    }

    public List<String> getLocationId() {
        return locationId;
    }

    public List<String> getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getQualifiersIds() {
        return qualifiersIds;
    }

    public List<String> getArchiveLocationId() {
        return archiveLocationId;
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

    @Override
    public long getElasticSearchRecordCreationTime() {
        return this.elasticSearchRecordCreationTime;
    }

    @Override
    public ArrayList<String> getRelativeUrls() {
        // A new one-element list is built on every call, so a caller may change it without
        // affecting this record.
        ArrayList<String> list = new ArrayList<>();
        list.add(relativePathNetcdfFile);
        return list;
    }
}
