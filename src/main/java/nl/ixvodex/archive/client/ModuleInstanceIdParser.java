/*
 * Scans the timeSeries entries of every hit and gathers the moduleInstanceId of each entry whose
 * location, parameter, time step and ensemble ids equal those of a fixed time series record.
 * Matches from all parse calls accumulate in one set, and getResult exposes it read-only.
 */
package nl.ixvodex.archive.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.TextUtils;

import org.elasticsearch.search.SearchHit;

public class ModuleInstanceIdParser implements ElasticSearchResponseParser<Set<String>> {
    private final Set<String> moduleInstanceIds = new HashSet<>();

    /**
     * Fixed at construction; supplies the four ids every entry is matched against.
     */
    private final TimeSeriesRecord timeSeriesRecord;

    public ModuleInstanceIdParser(TimeSeriesRecord timeSeriesRecord) {
        this.timeSeriesRecord = timeSeriesRecord;
    }


    @Override
    public Set<String> getResult() {
        // The unmodifiable wrapper is a view, not a copy, so it reflects ids added after it was
        // returned.
        return Collections.unmodifiableSet(moduleInstanceIds);
    }

    @Override
    public void parse(SearchHit[] hits) {
        parseModuleInstanceIds(hits);
    }

    @Override
    public String[] getRequiredFields() {
        return new String[]{"timeSeries"};
    }

    private void parseModuleInstanceIds(final SearchHit[] hits) {
        for (SearchHit hit : hits) {
            final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            // A hit whose source has no timeSeries key is skipped.
            if (sourceAsMap.containsKey("timeSeries")) {
                // Each entry is treated as a string-to-string map keyed by field name.
                final List<Map<String, String>> timeSeriesList = (List<Map<String, String>>) sourceAsMap.get("timeSeries");
                for (int i = 0; i < timeSeriesList.size(); i++) {

                    final Map<String, String> timeSeriesMap = timeSeriesList.get(i);

                    // An entry counts only if all four identifiers match.
                    if (TextUtils.equals(timeSeriesMap.get("locationId"), timeSeriesRecord.getLocationId())
                            && TextUtils.equals(timeSeriesMap.get("parameterId"), timeSeriesRecord.getParameterId())
                            && TextUtils.equals(timeSeriesMap.get("timeStepId"), timeSeriesRecord.getTimeStepId())
                            && TextUtils.equals(timeSeriesMap.get("ensembleId"), timeSeriesRecord.getEnsembleId())) {
                        // Duplicate ids from several entries or hits collapse into one set
                        // element.
                        moduleInstanceIds.add(timeSeriesList.get(i).get("moduleInstanceId"));
                    }
                }
            }
        }
    }
}
