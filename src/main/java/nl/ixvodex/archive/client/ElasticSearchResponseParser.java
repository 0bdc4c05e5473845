/*
 * Contract for parsers that turn Elasticsearch search hits into a typed result.
 */
package nl.ixvodex.archive.client;

import org.elasticsearch.search.SearchHit;

public interface ElasticSearchResponseParser<T> {
    void parse(final SearchHit[] hits);

    String[] getRequiredFields();


    T getResult();
}
