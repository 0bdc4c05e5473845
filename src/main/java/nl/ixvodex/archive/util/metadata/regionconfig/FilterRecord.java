/*
 * Holds one filter's ids, its source id and its archive time series type as an Elasticsearch
 * record. Values are set only by the constructor and read through getters.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class FilterRecord implements ElasticSearchRecord {

    private String filterId 					= null;
    private String areaId 					= null;
    private String sourceId = null;
    private String archiveTimeSeriesType 		= null;
    
    
    /**
     * Leaves every field null.
     */
    public FilterRecord(){
    	
    }
    
	public FilterRecord(String filterId, String areaId, String sourceId, String archiveTimeSeriesType){
		this.filterId 					= filterId;
		this.areaId 					= areaId;
		this.sourceId 					= sourceId;
		this.archiveTimeSeriesType 		= archiveTimeSeriesType;
	}
	
	public String getSourceId() {
		return this.sourceId;
	}
    
	public String getFilterId() {
		return this.filterId;
	}
	
	public String getAreaId() {
		return this.areaId;
	}
	
	public String getArchiveTimeSeriesType() {
		return this.archiveTimeSeriesType;
	}
	
	
	/**
	 * No creation time is stored, so every instance reports 0.
	 */
	@Override
	public long getElasticSearchRecordCreationTime() {
		return 0L;
	}

}
