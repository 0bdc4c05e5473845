package nl.ixvodex.archive.util.metadata.attribute;

import java.util.Set;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

/**
 * Defines the data structure in which  metadata is stored into ElasticSearch.
 */
public class OpenArchiveAttributeRecord implements ElasticSearchRecord {

    /** The Attribute name */
    private String key                        = null;

    /** The attribute values. */
    private Set<String> value                        = null;

     /** The creation time of the ElasticSearch record. */
    private long   elasticSearchRecordCreationTime = Long.MAX_VALUE;


    /** Default constructor */
    public OpenArchiveAttributeRecord() { }

    /**
     * Full fledged constructor
     */
    public OpenArchiveAttributeRecord(String key, Set<String> value, long elasticSearchRecordCreationTime)  {
        this.key                        = key;
        this.value                      = value;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;

    }

    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    };

    public String getKey() {
        return key;
    }

    public Set<String> getValue() {
        return value;
    }

}
