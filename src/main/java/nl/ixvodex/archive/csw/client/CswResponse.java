/*
 * Collects the records of a CSW response while a parser walks it, then answers aggregate questions
 * over them. The parser calls startParsingNextMetaDataRecord at each record, then the add methods,
 * which write into the record in progress, and finally close. The aggregate getters see only
 * records already moved into foundMetaData, either by the next start call or by close, so close
 * must come before reading. A total size over all records is kept alongside the sizes stored in
 * each record.
 */
package nl.ixvodex.archive.csw.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.KeyWords;
import nl.ixvodex.util.Period;

public class CswResponse {
// ------------------------------------------------------------------------
// INSTANCE FIELDS
// ------------------------------------------------------------------------


	private final ArrayList<GeoNetworkMetaData> foundMetaData = new ArrayList<GeoNetworkMetaData>();
	/**
	 * The record being filled; it is null before the first start call and after close, and the add
	 * methods then throw.
	 */
	private GeoNetworkMetaData currentMetaData = null;
	private float sizeResponse = 0;
	/**
	 * Stays -1 until the matched count is stored.
	 */
	private int nrOfRecordMatched = -1;


	public int getNrOfRecordMatched() {
		return nrOfRecordMatched;
	}


	public void setNrOfRecordMatched(int nrOfRecordMatched) {
		this.nrOfRecordMatched = nrOfRecordMatched;
	}

	public void addSize(float size) {
		// Adds the size both to the current record and to the total over all records.
		currentMetaData.addFileSize(size);
		this.sizeResponse += size;
	}

	public void startParsingNextMetaDataRecord() {
		// Files the previous record before replacing it; on the first call there is none to file.
		if (currentMetaData != null) {
			this.foundMetaData.add(currentMetaData);
		}
		this.currentMetaData = new GeoNetworkMetaData();
	}


	public void addUrl(String url) {
		this.currentMetaData.addURL(url);
	}

	public Map<String, Set<String>> getParametersAndLocations() {
		Map<String, Set<String>> allParametersAndLocations = new HashMap<String, Set<String>>();
		for (GeoNetworkMetaData geoNetworkMetaData : foundMetaData) {
			for (Map.Entry<String, Set<String>> entry : geoNetworkMetaData.getParametersAndLocations().entrySet())
				allParametersAndLocations.computeIfAbsent(entry.getKey(), k -> new HashSet<String>()).addAll(entry.getValue());
		}
		return allParametersAndLocations;
	}

	public float getSizeResponse() {
		return this.sizeResponse;
	}

	public String[] getDownloadUrls() {
		// list all downloadable file
		ArrayList<String> urls = new ArrayList<String>();
		for (GeoNetworkMetaData geoNetworkMetaData : foundMetaData) {
			urls.addAll(geoNetworkMetaData.getDownloadUrls());
		}
		return urls.toArray(new String[urls.size()]);
	}

	public void addPeriod(Period period) {
		this.currentMetaData.addPeriod(period);
	}

	public Period[] getPeriods() {
		ArrayList<Period> periods = new ArrayList<Period>();
		for (GeoNetworkMetaData geoNetworkMetaData : foundMetaData) {
			for (int i = 0; i < geoNetworkMetaData.getPeriodCount(); i++) {
				periods.add(geoNetworkMetaData.getPeriod(i));
			}
		}
		return periods.toArray(new Period[periods.size()]);
	}

	public void addKeyWord(String keyword) {
		// The prefix tests are independent, so a keyword is handed to every branch whose prefix it
		// starts with. Keywords starting with header= go to the record whole, and the record
		// strips the prefix itself.
		if (keyword.startsWith("header=")) {
			this.currentMetaData.addParameterAndLocation(keyword);
		}
		if (keyword.startsWith("areaId")) {
			this.currentMetaData.setAreaId(KeyWords.getValueFromKeyWord(keyword, "areaId"));
		}
		if (keyword.startsWith("sourceId")) {
			this.currentMetaData.setSourceId(KeyWords.getValueFromKeyWord(keyword, "sourceId"));
		}
		if (keyword.startsWith("type")) {
			this.currentMetaData.setType(KeyWords.getValueFromKeyWord(keyword, "type"));
		}
		if (keyword.startsWith("forecastTime")) {
			this.currentMetaData.setForecastTime(KeyWords.getDateTimeFromKeyWord(keyword, "forecastTime"));
		}
		if (keyword.startsWith("creationTime")) {
			this.currentMetaData.setCreationTime(KeyWords.getDateTimeFromKeyWord(keyword, "creationTime"));
		}
	}

	public void close() {
		// Files the last record; a second close adds nothing because currentMetaData is then null.
		if (currentMetaData != null) this.foundMetaData.add(currentMetaData);
		currentMetaData = null;
	}

	public ArrayList<GeoNetworkMetaData> getFoundMetaData() {
		// Returns the live list, so changes made by a caller affect this response.
		return foundMetaData;
	}

	public int getGeoNetworkMetaDataRecordCount() {
		return foundMetaData.size();
	}

	public GeoNetworkMetaData getMostRecentMetaData(long maximumForecastTime) {
		GeoNetworkMetaData mostRecentGeoNetworkMetaData = null;
		for (GeoNetworkMetaData geoNetworkMetaData : foundMetaData) {
			// Only records whose forecast time is strictly below the limit qualify; an unset time
			// (Long.MIN_VALUE) qualifies whenever the limit is higher.
			if (geoNetworkMetaData.getForecastTime() >= maximumForecastTime) continue;
			if (mostRecentGeoNetworkMetaData == null) {
				mostRecentGeoNetworkMetaData = geoNetworkMetaData;
			} else if (geoNetworkMetaData.getForecastTime() > mostRecentGeoNetworkMetaData.getForecastTime()) {
				mostRecentGeoNetworkMetaData = geoNetworkMetaData;
			}
		}
		return mostRecentGeoNetworkMetaData;
	}
}
