/*
 * Holds the searchable metadata of one variable in one NetCDF file of observed data, under the
 * NetcdfStorageMetaDataRecord contract. The metadata-based constructor draws values from the
 * archive, time-series and variable metadata holders. It stores a step instead of the times when
 * they are evenly spaced, and replaces a NaN missing value. The deprecated field-based constructor
 * checks its key arguments, keeps every time and fixes the missing value. Records sort by start
 * time and are equal by storage id, file path and variable name. fileSizeWeight is the only field
 * with a setter.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.util.Arguments;

public class NetcdfStorageObservedMetaDataRecord implements NetcdfStorageMetaDataRecord {

    /**
     * The deprecated constructor never sets this, so records it builds report -1.
     */
    private int  valueType = -1;
    private String externalStorageId = null;
    private String relativePathNetcdfFile = null;
    private String variableName = null;
    /**
     * Stays NaN only when the no-argument constructor is used.
     */
    private float scaleFactor = Float.NaN;
    private float offSet = 0;
    private float missingValue = Float.NaN;

    private long startTime = 0; // time of first observation
    private long endTime = 0; // time of last observation
    private long fileSize = 0;
    private List<Long> times = new ArrayList<>();
    /**
     * Non-zero only when the metadata-based constructor found evenly spaced times; in that case
     * times is empty.
     */
    private long timeStep = 0;
    private List<String> locationIds = new ArrayList<>();
    private String parameterId = null;
    private String ensembleId = null;
    private List<String> ensembleMembers = new ArrayList<>();
    /**
     * Stays 0 until setFileSizeWeight is called.
     */
    private float fileSizeWeight = 0;
    private long elasticSearchRecordCreationTime = 0;
    private long dataSetCreationTime = 0;
    private List<NetcdfStorageAttribute> attributes = null;
    private String moduleInstanceId = null;
    private String timeStepId = null;
    /**
     * Immutable empty default; only the metadata-based constructor replaces it.
     */
    private List<String> qualifierIds = Collections.emptyList();
    private String areaId = null;
    private String sourceId = null;

    /**
     * Every field keeps its initializer, so attributes stays null.
     */
    public NetcdfStorageObservedMetaDataRecord(){

    }

    /**
     * Getter for time step id
     */
    public String getTimeStepId() {
        return timeStepId;
    }
    /**
     * Getter for qualifiers id
     */
    public List<String> getQualifierIds() {
        // A null list from the variable metadata would make this wrapping throw
        // NullPointerException.
        return Collections.unmodifiableList(qualifierIds);
    }
    @Override
    public long getTimeStep() {
        return timeStep;
    }
    public String getAreaId() {
        return areaId;
    }
    
    public String getSourceId() {
        return sourceId;
    }
    
    @Override
    public List<String> getEnsembleMembers() {
        return Collections.unmodifiableList(ensembleMembers);
    }

    @Override
    public String getParameterId() {
        return parameterId;
    }

    @Override
    public String getEnsembleId() {
        return ensembleId;
    }

    /**
     * Unlike the metadata-based constructor, this one leaves valueType, areaId, sourceId,
     * timeStepId and qualifierIds at their initial values.
     */
    @Deprecated
    public NetcdfStorageObservedMetaDataRecord(String externalStorageId,
                                               String relativePathNetcdfFile,
                                               String variableName,
                                               float scaleFactor,
                                               float offSet,
                                               long startTime,
                                               long endTime,
                                               List<Long> times,
                                               long fileSize,
                                               long elasticSearchRecordCreationTime,
                                               long dataSetCreationTime,
                                               List<NetcdfStorageAttribute> attributeRecords,
                                               List<String> locationIdList,
                                               List<String> ensembleMemberIdList,
                                               String parameterId,
                                               String ensembleId,
                                               String moduleInstanceId){

        // The checks run before any assignment. There is no forecast-time check, because this
        // record type has no forecast time.
        Arguments.require.notNull(externalStorageId)
                .notNull(relativePathNetcdfFile)
                .notNull(moduleInstanceId)
                .notNull(attributeRecords)
                .isTrue(startTime != Long.MIN_VALUE).isTrue(startTime != Long.MAX_VALUE)
                .isTrue(endTime != Long.MIN_VALUE).isTrue(endTime != Long.MAX_VALUE);

        this.externalStorageId = externalStorageId;
        this.scaleFactor = scaleFactor;
        this.offSet = offSet;
        // Always -999.0F here, whatever the inputs are.
        this.missingValue = -999.0F;
        this.variableName = variableName;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.endTime = endTime;
        // Every time is copied into a private list and timeStep is pinned to 0, even for an evenly
        // spaced list.
        this.times = new ArrayList<>(times);
        this.timeStep = 0;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.attributes = Collections.unmodifiableList(attributeRecords);
        this.moduleInstanceId = moduleInstanceId;
        // A null locationIdList or ensembleMemberIdList throws NullPointerException here.
        this.locationIds = Collections.unmodifiableList(locationIdList);
        this.parameterId = parameterId;
        this.ensembleId = ensembleId;
        this.ensembleMembers = Collections.unmodifiableList(ensembleMemberIdList);
    }

    /**
     * None of the holders is checked for null, so a null holder fails at its first dereference.
     */
    public NetcdfStorageObservedMetaDataRecord(NetcdfStorageArchiveMetaData archiveMetaData,
                                               NetcdfStorageTimeSeriesMetaData timeSeriesMetaData,
                                               NetcdfStorageVariableMetaData variableMetaData,
                                               List<Long> times,
                                               long fileSize,
                                               long elasticSearchRecordCreationTime,
                                               long dataSetCreationTime){
        this.valueType = archiveMetaData.getValueType();
        this.externalStorageId = archiveMetaData.getExternalStorageId();
        this.scaleFactor = variableMetaData.getScaleFactor();
        this.offSet = variableMetaData.getOffSet();
        // The variable name is the DODS name of the NetCDF Variable.
        this.variableName = variableMetaData.getVariable().getDODSName();
        this.relativePathNetcdfFile = archiveMetaData.getRelativePath();
        this.startTime = variableMetaData.getPeriod().getStartTime();
        this.endTime = variableMetaData.getPeriod().getEndTime();
        // This must come before the next line, which decides from the step whether to keep the
        // times. Times 10, 20, 30 give 10; times 10, 20, 35 give 0.
        this.timeStep = NetcdfStorageMetaDataRecordUtil.getRegularTimeStep(times);
        // Times 10, 20, 30 leave an immutable empty list, while times 10, 20, 35 are copied in
        // full.
        this.times = 0 == this.timeStep ? new ArrayList<>(times) : Collections.emptyList();
        this.fileSize = fileSize;
        // A NaN becomes Float.MAX_VALUE, so the stored value is never NaN; a value such as 0.5F
        // passes through unchanged.
        this.missingValue = !Float.isNaN(variableMetaData.getMissingValue()) ?
                variableMetaData.getMissingValue() : Float.MAX_VALUE;
        this.areaId = variableMetaData.getAreaId();
        this.sourceId = variableMetaData.getSourceId();
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        // Stored as a read-only view of the variable metadata's list, not as a copy.
        this.attributes = Collections.unmodifiableList(variableMetaData.getAttributeRecords());
        this.moduleInstanceId = timeSeriesMetaData.getModuleInstanceId();
        this.locationIds = Collections.unmodifiableList(timeSeriesMetaData.getLocationId());
        this.parameterId = timeSeriesMetaData.getParameterId();
        this.ensembleId = timeSeriesMetaData.getEnsembleId();
        this.timeStepId = variableMetaData.getTimeStepId();
        // Stored without wrapping; the value may be null because the property is @Nullable.
        this.qualifierIds = variableMetaData.getQualifierIds();
        this.ensembleMembers = Collections.unmodifiableList(timeSeriesMetaData.getEnsembleMemberId());
    }

    /**
     * Get the externalStorageId as in the collection root element
     * @return String
     */
    @Override
    public String getExternalStorageId() {
        return externalStorageId;
    }

    /**
     * Returns the location of the netcdf file
     * @return String
     */
    @Override
    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
    }

    @Override
    public String getVariableName() {
        return variableName;
    }

    /**
     * Returns the scale factor
     * @return float
     */
    @Override
    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Returns the OffSet
     * @return float
     */
    @Override
    public float getOffSet() {
        return offSet;
    }

    /**
     * Get the time from which the metadata is available in the netcdf file
     * @return long
     */
    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the time until which the metadata is available in the netcdf file
     * @return long
     */
    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get the actual size of the file in bytes.
     * @return long
     */
    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public ArrayList<String> getRelativeUrls(){
        // Builds a fresh one-element list on every call, holding only the file path.
        ArrayList<String> urls = new ArrayList<>();
            urls.add(relativePathNetcdfFile);
        return urls;
    }

    /**
     * Returns the missing value
     * @return float
     */
    @Override
    public float getMissingValue() {
        return missingValue;
    }

    @Override
    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    @Override
    public List<Long> getTimes() {
        return Collections.unmodifiableList(times);
    }

    /**
     * Get Element creation time in Elastic search
     * @return long
     */
    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    /**
     * Get the dataset creation time
     * @return long
     */
    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    @Override
    public List<NetcdfStorageAttribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    @Override
    public float getFileSizeWeight() {
        return fileSizeWeight;
    }

    @Override
    public void setFileSizeWeight(float fileSizeWeight) {
        this.fileSizeWeight = fileSizeWeight;
    }

    @Override
    public int getValueType() {
        return valueType;
    }

    @Override
    public int compareTo(Object obj){
        // Any other record type makes this cast throw ClassCastException.
        NetcdfStorageObservedMetaDataRecord anotherRecord = (NetcdfStorageObservedMetaDataRecord) obj;
        // Orders by start time only, using explicit comparison so that no subtraction can
        // overflow. For example, 300 against 300 gives 0, even when the files differ.
        return this.startTime == anotherRecord.startTime ? 0 :
                this.startTime > anotherRecord.startTime ? 1 : -1;
    }

    @Override
    public List<String> getLocationIds() {
        return Collections.unmodifiableList(locationIds);
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) {
            return true;
        }

        // Uses getClass rather than instanceof, so a subclass instance never equals an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NetcdfStorageObservedMetaDataRecord comparableMetaDataRecord = (NetcdfStorageObservedMetaDataRecord) obj;
        // Times, attributes and ids are ignored; only storage id, file path and variable name
        // decide equality.
        return Objects.equals(externalStorageId,comparableMetaDataRecord.externalStorageId) &&
                Objects.equals(relativePathNetcdfFile,comparableMetaDataRecord.relativePathNetcdfFile)&&
                Objects.equals(variableName,comparableMetaDataRecord.variableName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals uses, keeping equal records in the same hash
        // bucket.
        return Objects.hash(externalStorageId,relativePathNetcdfFile,variableName);
    }

}
