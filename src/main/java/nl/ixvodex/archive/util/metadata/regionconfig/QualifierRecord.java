/*
 * Holds a qualifier id together with the creation time it reports as an Elasticsearch record. Both
 * values are fixed at construction.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class QualifierRecord implements ElasticSearchRecord {

    private String qualifierId                   = null;
    /**
     * Stays at Long.MIN_VALUE when the no-argument constructor is used.
     */
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
    
    
    public QualifierRecord(){
    	
    }
    
	public QualifierRecord(String qualifierId, long elasticSearchRecordCreationTime){
		this.qualifierId = qualifierId;
		this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
	}
	
	public String getQualifierId() {
		return this.qualifierId;
	}
	
	@Override
	public long getElasticSearchRecordCreationTime() {
		return this.elasticSearchRecordCreationTime;
	}

}
