/*
 * Holds a module instance id and its Elasticsearch creation time. There is no equals or hashCode
 * override, so instances compare by identity.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class ModuleInstanceRecord implements ElasticSearchRecord {

    private String moduleInstanceId = null;
    /**
     * Stays at Long.MIN_VALUE when the no-argument constructor is used.
     */
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;

    public ModuleInstanceRecord()
    {
    }

    public ModuleInstanceRecord(String moduleInstanceId, long elasticSearchRecordCreationTime)
    {
        this.moduleInstanceId = moduleInstanceId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    @Override
    public long getElasticSearchRecordCreationTime() {return elasticSearchRecordCreationTime;}
    public String getModuleInstanceId() {return moduleInstanceId;}
}
