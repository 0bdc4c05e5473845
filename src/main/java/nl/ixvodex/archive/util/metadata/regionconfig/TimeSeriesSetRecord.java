/*
 * Holds the identifying attributes of one time series set, its start and end time, area and source
 * as an Elasticsearch record. Every value is set once through the full constructor and read back
 * through plain getters; nothing changes afterwards.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class TimeSeriesSetRecord implements ElasticSearchRecord {

	/**
	 * The no-argument constructor leaves both times at Long.MIN_VALUE, the type at -1 and every
	 * string null, so these values mark an unset record.
	 */
	private long startTime 			= Long.MIN_VALUE;
	private long endTime 				= Long.MIN_VALUE;
	private String locationId 		= null;
	private String parameterId 		= null;
	private String moduleInstanceId 	= null;
	private String timeStepId 		= null;
	/**
	 * All qualifier ids are held in this one string.
	 */
	private String qualifierIds 		= null;
	private String ensembleId 		= null;
	private String ensembleMemberId   = null;
	private int timeSeriesType		= -1;
	private String areaId             = null;
	private String sourceId           = null;
	
	public TimeSeriesSetRecord(){
		
	}
	
	/**
	 * areaId comes before sourceId in the parameter list, so callers must pass them in that order
	 * even though the assignments below are swapped.
	 */
	public TimeSeriesSetRecord(long startTime, long endTime, String locationId, String parameterId,
			String moduleInstanceId, String timeStepId, String qualifierIds, String ensembleId,
			String ensembleMemberId, int timeSeriesType, String areaId, String sourceId){
		this.startTime 			= startTime;
		this.endTime 			= endTime;
		this.locationId 		= locationId;
		this.parameterId 		= parameterId;
		this.moduleInstanceId 	= moduleInstanceId;
		this.timeStepId 		= timeStepId;
		this.qualifierIds 		= qualifierIds;
		this.ensembleId 		= ensembleId;
		this.ensembleMemberId 	= ensembleMemberId;
		this.timeSeriesType  	= timeSeriesType;
		this.sourceId           = sourceId;
		this.areaId             = areaId; 
	}
	
	/**
	 * No creation time is stored for this record; it always reports 0, whatever the start and end
	 * times are.
	 */
	@Override
	public long getElasticSearchRecordCreationTime() {
		return 0L;
	}

	public String getAreaId() {
		return this.areaId;
	}
	
	public String getSourceId() {
		return this.sourceId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getModuleInstanceId() {
		return moduleInstanceId;
	}

	public String getTimeStepId() {
		return timeStepId;
	}

	public String getQualifierIds() {
		return qualifierIds;
	}

	public String getEnsembleId() {
		return ensembleId;
	}

	public String getEnsembleMemberId() {
		return ensembleMemberId;
	}

	public int getTimeSeriesType() {
		return timeSeriesType;
	}

}
