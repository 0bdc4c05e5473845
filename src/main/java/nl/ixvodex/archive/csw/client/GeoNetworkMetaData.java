/*
 * Holds what is parsed from one metadata record: download URLs, time periods, a map from
 * parameters to locations built from header keywords, a summed file size, forecast and creation
 * times, and identifier strings. CswResponse fills it through the add and set methods and later
 * reads it back. The times stay at Long.MIN_VALUE until set. The collection getters return the
 * internal lists and map themselves, not copies.
 */
package nl.ixvodex.archive.csw.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Period;

public class GeoNetworkMetaData {
// ------------------------------------------------------------------------
// INSTANCE FIELDS
// ------------------------------------------------------------------------

	private String type = null;
	private final ArrayList<String> downloadUrls = new ArrayList<String>();
	private final Map<String, Set<String>> parametersAndLocations = new HashMap<String, Set<String>>();
	private final ArrayList<Period> periods = new ArrayList<Period>();
	private long forecastTime = Long.MIN_VALUE;
	private long creationTime = Long.MIN_VALUE;
	private float fileSize = 0.0f;
	private String areaId;
	private String sourceId;

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

	public GeoNetworkMetaData() {
	}

	public String getSourceId() {
		return this.sourceId;
	}

	/**
	 * Returns true when no URL points at anything other than a metaData.xml or runInfo.xml file,
	 * which includes the case of no URLs at all.
	 */
	public boolean isEmpty() {
		for (String url : this.downloadUrls)
			if (!url.endsWith("metaData.xml") && !url.endsWith("runInfo.xml"))
				return false;
		return true;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public float getFileSize() {
		return this.fileSize;
	}

	public Period getPeriod() {
		// With no periods, the record reports Period.NEVER instead of an envelope.
		if (periods.isEmpty())
			return Period.NEVER;

		long startTime = Long.MAX_VALUE;
		long endTime = Long.MIN_VALUE;
		// Builds the envelope of all periods: [10,20] and [15,30] give [10,30], and so do [10,20]
		// and [25,30], so any gap between periods is covered.
		for (int i = 0; i < periods.size(); i++) {
			Period period = periods.get(i);
			if (startTime > period.getStartTime()) {
				startTime = period.getStartTime();
			}
			if (endTime < period.getEndTime()) {
				endTime = period.getEndTime();
			}
		}
		return new Period(startTime, endTime);
	}

	public void addFileSize(float fileSize) {
		// Accumulates, so repeated calls add up the sizes.
		this.fileSize += fileSize;
	}

	public long getForecastTime() {
		return forecastTime;
	}

	public Map<String, Set<String>> getParametersAndLocations() {
		return parametersAndLocations;
	}

	public ArrayList<String> getDownloadUrls() {
		return this.downloadUrls;
	}

	public int getPeriodCount() {
		return this.periods.size();
	}

	public Period getPeriod(int i) {
		return this.periods.get(i);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addURL(String url) {
		downloadUrls.add(url);
	}

	public void addPeriod(Period period) {
		periods.add(period);
	}

	public void setForecastTime(long forecastTime) {
		this.forecastTime = forecastTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void addParameterAndLocation(String parameterAndLocationLabel) {
		// Drops the header= prefix; the rest must read parameter;location, so header=P;L maps P to
		// L. Without a ';', split[1] throws, and anything after a second ';' is ignored.
		String parameterAndLocation = parameterAndLocationLabel.substring("header=".length());
		String[] split = parameterAndLocation.split(";");
		String parameter = split[0];
		// Locations are kept in a set, so adding the same pair again changes nothing.
		if (parametersAndLocations.containsKey(parameter)) {
			parametersAndLocations.get(parameter).add(split[1]);
		} else {
			Set<String> locations = new HashSet<String>();
			locations.add(split[1]);
			parametersAndLocations.put(parameter, locations);
		}
	}
}
