/*
 * Holds the searchable metadata of one variable in one NetCDF file of a forecast, under the
 * NetcdfStorageMetaDataRecord contract. The first full constructor reads its values from the
 * archive, time-series and variable metadata holders; it replaces a NaN missing value and turns an
 * evenly spaced time list into a single step. The second full constructor takes every value
 * directly and runs argument checks on the key ones first. After construction, fileSizeWeight is
 * the only field with a setter. Records sort by forecast time but are equal by storage id,
 * variable name and file path, so compareTo returning 0 does not imply equals.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.util.Arguments;

public class NetcdfStorageForecastMetaDataRecord implements NetcdfStorageMetaDataRecord{

    /**
     * One of the three fields that equals and hashCode compare.
     */
    private String externalStorageId = null;
    /**
     * Only the metadata-based constructor sets this, so the field-based constructor leaves it at
     * the int default 0.
     */
    private int  valueType;

    /**
     * The only key compareTo uses.
     */
    private long forecastTime = 0;
    private String variableName = null;
    /**
     * Stays NaN only for a record built with the no-argument constructor.
     */
    private float scaleFactor = Float.NaN;
    private float offSet = 0;
    /**
     * Both full constructors replace this NaN: the metadata-based one never stores NaN, and the
     * field-based one stores -999.0F.
     */
    private float missingValue = Float.NaN;
    private String relativePathNetcdfFile = null;

    private long startTime = 0; // time of first observation
    private long endTime = 0; // time of last observation
    private long fileSize = 0;
    /**
     * Holds the constant spacing of times when that spacing is regular, and 0 otherwise; a
     * non-zero value means times is empty.
     */
    private long timeStep = 0;
    private List<Long> times = new ArrayList<>();
    private List<String> locationIds = new ArrayList<>();
    private String parameterId = null;
    private String ensembleId = null;
    private String timeStepId = null; 
    /**
     * Starts as an immutable empty list; only the metadata-based constructor replaces it.
     */
    private List<String> qualifierIds=Collections.emptyList();
    private List<String> ensembleMembers = new ArrayList<>();
    /**
     * Stays 0 until setFileSizeWeight is called.
     */
    private float fileSizeWeight = 0;
    private long elasticSearchRecordCreationTime = 0;
    private long dataSetCreationTime = 0;
    /**
     * Stays null until a full constructor assigns it.
     */
    private List<NetcdfStorageAttribute> attributes = null;
    private String moduleInstanceId = null;
    private String areaId = null;
    private String sourceId = null;

    /**
     * Leaves every field at its initializer value.
     */
    public NetcdfStorageForecastMetaDataRecord(){

    }

    /**
     * None of these arguments is checked, so a null holder fails at its first dereference.
     */
    public NetcdfStorageForecastMetaDataRecord(NetcdfStorageArchiveMetaData archiveMetaData,
                                               NetcdfStorageTimeSeriesMetaData timeSeriesMetaData,
                                               NetcdfStorageVariableMetaData variableMetaData,
                                               List<Long> timeList,
                                               long fileSize,
                                               long elasticSearchRecordCreationTime,
                                               long dataSetCreationTime){
        this.valueType = archiveMetaData.getValueType();
        this.externalStorageId = archiveMetaData.getExternalStorageId();
        this.forecastTime = variableMetaData.getExternalForecastTime();
        // The name is taken from the NetCDF Variable's DODS name rather than passed in.
        this.variableName = variableMetaData.getVariable().getDODSName();
        this.scaleFactor = variableMetaData.getScaleFactor();
        this.offSet = variableMetaData.getOffSet();
        this.relativePathNetcdfFile = archiveMetaData.getRelativePath();
        // Wraps the list that the time-series metadata returns as a read-only view; it does not
        // copy it.
        this.locationIds = Collections.unmodifiableList(timeSeriesMetaData.getLocationId());
        this.startTime = variableMetaData.getPeriod().getStartTime();
        // A NaN from the variable metadata becomes Float.MAX_VALUE, so the stored value is never
        // NaN; any other value, for example -1.0F, is kept as it is.
        this.missingValue = !Float.isNaN(variableMetaData.getMissingValue()) ?
                variableMetaData.getMissingValue() : Float.MAX_VALUE;
        this.endTime = variableMetaData.getPeriod().getEndTime();
        // This must run before the next line, which reads the step. Times 0, 3600, 7200 give 3600;
        // times 0, 3600, 9000, or a list of 0 or 1 entries, give 0.
        this.timeStep = NetcdfStorageMetaDataRecordUtil.getRegularTimeStep(timeList);
        // A regular series keeps only its step and stores an immutable empty list. An irregular
        // series keeps a private copy of all its times, so later changes to timeList do not reach
        // the record.
        this.times = 0 == this.timeStep ? new ArrayList<>(timeList) : Collections.emptyList();
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        // On a built variable metadata this property is not @Nullable, so AutoValue guarantees it
        // is non-null here.
        this.attributes = Collections.unmodifiableList(variableMetaData.getAttributeRecords());
        this.moduleInstanceId = timeSeriesMetaData.getModuleInstanceId();
        this.ensembleMembers = Collections.unmodifiableList(timeSeriesMetaData.getEnsembleMemberId());
        this.parameterId = timeSeriesMetaData.getParameterId();
        this.ensembleId = timeSeriesMetaData.getEnsembleId();
        this.areaId = variableMetaData.getAreaId();
        this.sourceId = variableMetaData.getSourceId();
        this.timeStepId = variableMetaData.getTimeStepId();
        // Stored without wrapping; the builder defaults it to an empty list, but the property may
        // be null.
        this.qualifierIds = variableMetaData.getQualifierIds();
    }

    /**
     * In this constructor, timeStep, valueType, areaId, sourceId, timeStepId and qualifierIds keep
     * their initial values.
     */
    public NetcdfStorageForecastMetaDataRecord(String externalStorageId,
                                               long forecastTime,
                                               String variableName,
                                               float scaleFactor,
                                               float offSet,
                                               String relativePathNetcdfFile,
                                               long startTime,
                                               long endTime,
                                               List<Long> timeList,
                                               long fileSize,
                                               long elasticSearchRecordCreationTime,
                                               long dataSetCreationTime,
                                               List<NetcdfStorageAttribute> attributeRecords,
                                               List<String> locationIdList,
                                               List<String> ensembleMemberIdList,
                                               String parameterId,
                                               String ensembleId,
                                               String moduleInstanceId){
        // The checks run before any field is assigned. They cover four references and keep the
        // three times away from Long.MIN_VALUE and Long.MAX_VALUE. variableName, the lists,
        // parameterId and ensembleId are not checked.
        Arguments.require.notNull(externalStorageId)
                .notNull(relativePathNetcdfFile)
                .notNull(attributeRecords)
                .notNull(moduleInstanceId)
                .isTrue(forecastTime != Long.MIN_VALUE).isTrue(forecastTime != Long.MAX_VALUE)
                .isTrue(startTime != Long.MIN_VALUE).isTrue(startTime != Long.MAX_VALUE)
                .isTrue(endTime != Long.MIN_VALUE).isTrue(endTime != Long.MAX_VALUE);

        this.externalStorageId = externalStorageId;
        this.forecastTime = forecastTime;
        this.variableName = variableName;
        this.scaleFactor = scaleFactor;
        // Always -999.0F in this constructor, whatever the inputs are.
        this.missingValue = -999.0F;
        this.offSet = offSet;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        // Wrapping a null locationIdList or ensembleMemberIdList throws NullPointerException.
        this.locationIds = Collections.unmodifiableList(locationIdList);
        this.startTime = startTime;
        this.endTime = endTime;
        // Every time is copied and no step is computed, so timeStep stays 0 even for an evenly
        // spaced list.
        this.times = new ArrayList<>(timeList);
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.attributes = Collections.unmodifiableList(attributeRecords);
        this.moduleInstanceId = moduleInstanceId;
        this.ensembleMembers = Collections.unmodifiableList(ensembleMemberIdList);
        this.parameterId = parameterId;
        this.ensembleId = ensembleId;
    }

    @Override
    public int getValueType() {
        return valueType;
    }
    public String getTimeStepId() {
        return timeStepId;
    }
    public List<String> getQualifierIds() {
        // Each list getter returns a read-only view, so callers cannot change the record's lists
        // through it.
        return Collections.unmodifiableList(qualifierIds);
    }
    @Override
    public long getTimeStep() {
        return timeStep;
    }

    @Override
    public float getMissingValue() {
        return missingValue;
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

    @Override
    public List<String> getLocationIds() {
        return Collections.unmodifiableList(locationIds);
    }

    @Override
    public String getVariableName() {
        return variableName;
    }

    @Override
    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public float getOffSet() {
        return offSet;
    }

    @Override
    public String getExternalStorageId() {
        return externalStorageId;
    }

    @Override
    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    /**
     * Get the forecast time of the netcdf file
     * @return long
     */
    public long getForecastTime() {
        return forecastTime;
    }

    /**
     * Get the netcdf file path (relative)
     * @return String
     */
    @Override
    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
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
    public ArrayList<String> getRelativeUrls() {
        // Builds a new one-element list on every call, holding just the file path.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(relativePathNetcdfFile);
        return urls;
    }

    @Override
    public List<Long> getTimes() {
        return Collections.unmodifiableList(times);
    }

    /*
     * Record creation time in elastic search
     */
    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    /*
     * Get the dataset creation time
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
    public int compareTo(Object obj){
        // Any object of another type makes the cast throw ClassCastException.
        NetcdfStorageForecastMetaDataRecord anotherRecord = (NetcdfStorageForecastMetaDataRecord) obj;
        // Uses explicit comparison rather than subtraction, so very large times cannot overflow.
        // For example, forecast times 100 and 200 give -1.
        return this.forecastTime == anotherRecord.forecastTime ? 0 :
                this.forecastTime > anotherRecord.forecastTime ? 1 : -1;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NetcdfStorageForecastMetaDataRecord comparableMetaDataRecord = (NetcdfStorageForecastMetaDataRecord) obj;
        // Two records for the same variable in the same file of the same storage are equal even if
        // their times or attributes differ.
        return Objects.equals(externalStorageId,comparableMetaDataRecord.externalStorageId) &&
                Objects.equals(variableName,comparableMetaDataRecord.variableName) &&
                Objects.equals(relativePathNetcdfFile,comparableMetaDataRecord.relativePathNetcdfFile);
    }

    public String getAreaId() {
        return areaId;
    }
    
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal records get equal hashes.
        return Objects.hash(externalStorageId,variableName,relativePathNetcdfFile);
    }
}
