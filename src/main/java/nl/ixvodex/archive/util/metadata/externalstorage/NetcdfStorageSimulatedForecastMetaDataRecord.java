/*
 * Holds a lighter MetaDataRecord for a simulated-forecast NetCDF file. It records the file path,
 * task run id, value type, storage id, size, creation time and name/value attributes. The full
 * constructor turns a set of string pairs into nested attribute records. Equality rests on file
 * path, task run id and storage id, while compareTo treats every pair of records as equal in
 * order.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;
import nl.ixvodex.util.Box;

public class NetcdfStorageSimulatedForecastMetaDataRecord implements MetaDataRecord {

    private String relativePathNetcdfFile = null;
    private String taskRunId = null;
    private int  valueType = -1;
    private String externalStorageId = null;
    private long fileSize = 0;
    private long elasticSearchRecordCreationTime = 0;
    /**
     * Stays null until the full constructor fills it.
     */
    private List<NestedAttributeRecord> attributes = null;

    public NetcdfStorageSimulatedForecastMetaDataRecord(){
    }

    /**
     * None of the arguments is checked; a null attributes set throws NullPointerException at the
     * forEach.
     */
    public NetcdfStorageSimulatedForecastMetaDataRecord(String relativePathNetcdfFile,
                                                        int valueType,
                                                        String taskRunId,
                                                        String externalStorageId,
                                                        long fileSize,
                                                        Set<Box<String, String>> attributes,
                                                        long elasticSearchRecordCreationTime){
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.taskRunId = taskRunId;
        this.valueType = valueType;
        this.externalStorageId = externalStorageId;
        this.fileSize = fileSize;
        // A new list is made here, so the record owns its attribute list.
        this.attributes = new ArrayList<>();
        // Each pair becomes one record built from getObject0 and getObject1, in the set's
        // iteration order.
        attributes.forEach(a -> this.attributes.add(new NestedAttributeRecord(a.getObject0(),a.getObject1())));
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public int getValueType() {
        return valueType;
    }

    public String getTaskRunId() {
        return taskRunId;
    }


    /**
     * Get the externalStorageId as in the collection root element
     * @return String
     */
    public String getExternalStorageId() {
        return externalStorageId;
    }

    /**
     * Returns the location of the netcdf file
     * @return String
     */
    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
    }

    /**
     * Get the actual size of the file in bytes.
     * @return long
     */
    @Override
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Returns a new one-element list holding the file path on each call.
     */
    @Override
    public ArrayList<String> getRelativeUrls(){
        ArrayList<String> urls = new ArrayList<>();
        urls.add(relativePathNetcdfFile);
        return urls;
    }

    /**
     * Read-only view; for a record built with the no-argument constructor, attributes is null.
     */
    public List<NestedAttributeRecord> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NetcdfStorageSimulatedForecastMetaDataRecord comparableMetaDataRecord = (NetcdfStorageSimulatedForecastMetaDataRecord) obj;
        // valueType, fileSize, attributes and creation time do not affect equality.
        return Objects.equals(relativePathNetcdfFile,comparableMetaDataRecord.relativePathNetcdfFile) &&
               Objects.equals(taskRunId,comparableMetaDataRecord.taskRunId) &&
               Objects.equals(externalStorageId,comparableMetaDataRecord.externalStorageId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(relativePathNetcdfFile,taskRunId,externalStorageId);
    }

    /**
     * Because 0 is returned for every pair, sorting keeps the existing order of the records.
     */
    @Override
    public int compareTo(Object o) {
        // no ordering needed based on start time, types or forecast
        return 0;
    }
}
