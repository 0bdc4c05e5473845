/*
 * Turns search hits holding observed metadata JSON into two lookup tables: one maps each location
 * id to the archive location ids seen with it, and the other maps each parameter id to its archive
 * parameter ids. parse deserializes every hit with Jackson, walks its time series records and
 * fills both maps. It then passes the maps to the single response object held by the parser, which
 * getResult returns.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

import org.elasticsearch.search.SearchHit;

public class ParameterLocationsParser implements ElasticSearchResponseParser<ParameterLocationResponse> {

	private final ObjectMapper objectMapper = new ObjectMapper();
	private final ParameterLocationResponse response = new ParameterLocationResponse();

	@Override
	public void parse(SearchHit[] searchHits) {

		// Sets keep each archive id once per key: two series with location L and archive location
		// A give L -> {A}, not A twice.
		Map<String, Set<String>> archiveLocationIdsByLocationId = new HashMap<>();
		Map<String, Set<String>> archiveParameterIdsByParameterId = new HashMap<>();

		for (final SearchHit searchHit : searchHits) {
			ObservedMetaDataRecord observedMetaDataRecord;
			try {
				observedMetaDataRecord = objectMapper.readValue(searchHit.getSourceAsString(), ObservedMetaDataRecord.class);
			} catch (IOException e) {
				// A hit whose source does not map onto ObservedMetaDataRecord aborts the whole
				// parse unchecked, and the maps built so far are never handed to the response.
				throw new RuntimeException(e);
			}

			final List<TimeSeriesRecord> timeSeriesList = observedMetaDataRecord.getTimeSeries();

			for (int i = 0; i < timeSeriesList.size(); i++) {
				TimeSeriesRecord timeSeriesRecord = timeSeriesList.get(i);

				final String locationId = timeSeriesRecord.getLocationId();
				final String parameterId = timeSeriesRecord.getParameterId();
				final String archiveLocationId = timeSeriesRecord.getArchiveLocationId();
				final String archiveParameterId = timeSeriesRecord.getArchiveParameterId();

				// Creates the set the first time an id is seen, so the get calls below never
				// return null.
				if (!archiveLocationIdsByLocationId.containsKey(locationId)) {
					archiveLocationIdsByLocationId.put(locationId, new HashSet<>());
				}

				if (!archiveParameterIdsByParameterId.containsKey(parameterId)) {
					archiveParameterIdsByParameterId.put(parameterId, new HashSet<>());
				}

				archiveLocationIdsByLocationId.get(locationId).add(archiveLocationId);
				archiveParameterIdsByParameterId.get(parameterId).add(archiveParameterId);
			}
		}

		response.add(new ParameterLocationResponse(archiveLocationIdsByLocationId, archiveParameterIdsByParameterId));
	}

	@Override
	public String[] getRequiredFields() {
		return null;
	}

	@Override
	public ParameterLocationResponse getResult() {
		return response;
	}
}
