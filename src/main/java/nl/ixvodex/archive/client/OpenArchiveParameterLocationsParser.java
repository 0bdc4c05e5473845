/*
 * Builds lookup tables from local location and parameter ids to the archive ids they map to, using
 * the time series of observed metadata records in the hits. Each parse call builds fresh maps,
 * then hands them to the shared response object as one new ParameterLocationResponse. getResult
 * returns that shared response.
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

public class OpenArchiveParameterLocationsParser implements ElasticSearchResponseParser<ParameterLocationResponse> {
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shared by every parse call and returned directly by getResult.
     */
    private final ParameterLocationResponse response = new ParameterLocationResponse();

    @Override
    public void parse(SearchHit[] hits) {

        // Local to this call, so mappings from earlier calls reach the response only through its
        // add method.
        Map<String, Set<String>> locations = new HashMap<>();
        Map<String, Set<String>> parameters = new HashMap<>();


        for (SearchHit hit : hits) {
            final ObservedMetaDataRecord elasticSearchRecord;
            try {
                elasticSearchRecord = objectMapper.readValue(hit.getSourceAsString(), ObservedMetaDataRecord.class);
            } catch (IOException e) {
                // Because the maps are passed on only after the loop, a failing hit means nothing
                // from this call is added.
                throw new RuntimeException(e);
            }
            final List<TimeSeriesRecord> timeSeries = elasticSearchRecord.getTimeSeries();
            for (int i = 0; i < timeSeries.size(); i++) {
                final TimeSeriesRecord timeSeriesRecord = timeSeries.get(i);
                String locationId = timeSeriesRecord.getLocationId();
                String parameterId = timeSeriesRecord.getParameterId();
                String archiveLocationId = timeSeriesRecord.getArchiveLocationId();
                String archiveParameterId = timeSeriesRecord.getArchiveParameterId();

                // Creates the value set the first time an id is seen, so later series can add to
                // it.
                if (!locations.containsKey(locationId)) {
                    locations.put(locationId, new HashSet<>());
                }
                if (!parameters.containsKey(parameterId)) {
                    parameters.put(parameterId, new HashSet<>());
                }
                // For example, two series at location L1 with archive ids X1 and X2 give L1 mapped
                // to {X1, X2}.
                locations.get(locationId).add(archiveLocationId);
                parameters.get(parameterId).add(archiveParameterId);


            }
        }
        response.add(new ParameterLocationResponse(locations, parameters));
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
