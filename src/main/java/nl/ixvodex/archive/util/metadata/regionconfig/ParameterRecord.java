/*
 * Record for one parameter: id, unit, description, external NetCDF storage id and Elasticsearch
 * creation time. Identity is the parameter id together with the storage id. equals and hashCode
 * ignore unit, description and time.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class ParameterRecord implements ElasticSearchRecord {
    private String parameterId = null;
    /**
     * Unlike the other fields, unit and description have no initializer; the no-argument
     * constructor leaves them null.
     */
    private String unit;
    private String description;
    private String externalNetcdfStorageId = null;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;

    public ParameterRecord()
    {
    }

    public ParameterRecord(String parameterId, String unit, String description, String externalNetcdfStorageId, long elasticSearchRecordCreationTime)
    {
        this.parameterId = parameterId;
        this.unit = unit;
        this.description = description;
        this.externalNetcdfStorageId = externalNetcdfStorageId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getUnit() {return unit;}
    public String getDescription() {return description;}

    @Override
    public long getElasticSearchRecordCreationTime() {return elasticSearchRecordCreationTime;}
    public String getParameterId() {return parameterId;}
    public String getExternalNetcdfStorageId() {return externalNetcdfStorageId;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParameterRecord that = (ParameterRecord) o;
        // The getClass check excludes subclasses. Records with the same parameter id but different
        // storage ids are not equal.
        return Objects.equals(parameterId, that.parameterId) && Objects.equals(externalNetcdfStorageId, that.externalNetcdfStorageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterId, externalNetcdfStorageId);
    }
}
