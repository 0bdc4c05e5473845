/*
 * Turns each hit's source map into a FilterRecord and collects them in one list shared across
 * parse calls. Only filterId is read unconditionally; the time series type, area and source fields
 * are optional and become null when absent.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.regionconfig.FilterRecord;

import org.elasticsearch.search.SearchHit;

public class FilterRecordParser implements ElasticSearchResponseParser<List<FilterRecord>> {
    private final ArrayList<FilterRecord> records = new ArrayList<>();

    @Override
    public void parse(final SearchHit[] hits) {
        for (SearchHit hit : hits) {
            final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            String filterId = (String) sourceAsMap.get("filterId");
            // The record takes its type from the source key archiveTimeSeriesType.
            String timeSeriesType = sourceAsMap.containsKey("archiveTimeSeriesType") ? (String) sourceAsMap.get("archiveTimeSeriesType") : null;
            String areaId = sourceAsMap.containsKey("areaId") ? (String) sourceAsMap.get("areaId") : null;
            String sourceId = sourceAsMap.containsKey("sourceId") ? (String) sourceAsMap.get("sourceId") : null;

            records.add(new FilterRecord(filterId, areaId, sourceId, timeSeriesType));
        }
    }

    @Override
    public String[] getRequiredFields() {
        return null;
    }

    @Override
    public List<FilterRecord> getResult() {
        // Returns the internal list itself, so later parse calls are visible to anyone holding it.
        return records;
    }
}
