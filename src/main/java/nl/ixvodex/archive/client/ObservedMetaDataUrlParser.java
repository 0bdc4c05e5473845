/*
 * Gathers the relative URLs of observed metadata records, limited to records touching a requested
 * set of locations. Each hit is mapped with Jackson and passed through isRequested. The URLs of
 * accepted records go into one set shared across parse calls, which getResult returns directly.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

import org.elasticsearch.search.SearchHit;

public class ObservedMetaDataUrlParser implements ElasticSearchResponseParser<Set<String>> {
    Set<String> relativeUrls = new HashSet<>();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * An empty set means no location filter, so every record is accepted.
     */
    private Set<String> requestedLocations = new HashSet<>();

    public ObservedMetaDataUrlParser(Set<String> requestedLocations) {
        this.requestedLocations = requestedLocations;
    }

    /**
     * True when any time series of the record has a location in the requested set; with {"A"} and
     * series at B then A, it returns true on the second series.
     */
    private boolean isRequested(ObservedMetaDataRecord record) {
        if (requestedLocations.isEmpty()) {
            return true;
        }
        for (TimeSeriesRecord timeSeriesRecord : record.getTimeSeries()) {
            if (requestedLocations.contains(timeSeriesRecord.getLocationId())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void parse(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            try {
                final ObservedMetaDataRecord object = mapper.readValue(hit.getSourceAsString(), ObservedMetaDataRecord.class);

                if (isRequested(object)) {
                    // The set drops URLs shared by several records.
                    relativeUrls.addAll(object.getRelativeUrls());
                }
            } catch (IOException e) {
                // A mapping failure ends the parse; URLs from earlier hits remain in the set.
                throw new RuntimeException(e);
            }

        }
    }

    @Override
    public String[] getRequiredFields() {
        return null;
    }

    @Override
    public Set<String> getResult() {
        return relativeUrls;
    }
}
