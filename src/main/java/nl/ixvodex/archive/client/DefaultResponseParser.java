/*
 * Maps each search hit's JSON source onto a record class chosen by the caller and adds the results
 * to one list. That list grows over repeated parse calls and is handed out directly by getResult.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

import org.elasticsearch.search.SearchHit;

public class DefaultResponseParser implements ElasticSearchResponseParser<ArrayList<ElasticSearchRecord>> {
    /**
     * Target type for Jackson; the mapped object is cast to ElasticSearchRecord, so a class that
     * is not a subtype fails with ClassCastException.
     */
    private final Class clazz;
    private final ArrayList<ElasticSearchRecord> list = new ArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();


    public DefaultResponseParser(Class clazz) {
        this.clazz = clazz;
    }


    @Override
    public void parse(final SearchHit[] hits) {
        for (SearchHit hit : hits) {
            try {
                final ElasticSearchRecord elasticSearchRecord = (ElasticSearchRecord) mapper.readValue(hit.getSourceAsString(), clazz);
                list.add(elasticSearchRecord);
            } catch (IOException e) {
                // A hit that cannot be mapped ends the whole parse; records added before it remain
                // in the list.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String[] getRequiredFields() {
        return null;
    }

    @Override
    public ArrayList<ElasticSearchRecord> getResult() {
        return list;
    }
}
