/*
 * Collects the distinct attributes of every aggregated forecast metadata record found in the
 * search hits. Each hit's JSON source is mapped with Jackson, its attributes go into a shared set
 * across all parse calls, and getResult copies that set into a new list.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastAggregatedMetaDataRecord;

import org.elasticsearch.search.SearchHit;

public class AttributesFromAggregatedDataResponseParser implements ElasticSearchResponseParser<List<NetcdfStorageAttribute>> {
    /**
     * A HashSet, so an attribute met in several records is kept once, according to its equals and
     * hashCode.
     */
    private final Set<NetcdfStorageAttribute> records = new HashSet<>();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void parse(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            try {
                final NetcdfStorageForecastAggregatedMetaDataRecord elasticSearchRecord = objectMapper.readValue(
                        hit.getSourceAsString(),
                        NetcdfStorageForecastAggregatedMetaDataRecord.class);
                records.addAll(elasticSearchRecord.getAttributes());
            } catch (IOException e) {
                // The exception stops the loop, so later hits are not read, but attributes from
                // earlier hits stay in the set.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String[] getRequiredFields() {
        return null;
    }

    @Override
    public List<NetcdfStorageAttribute> getResult() {
        // The copy's order follows HashSet iteration, so callers should not rely on any ordering.
        return new ArrayList<>(records);
    }
}
