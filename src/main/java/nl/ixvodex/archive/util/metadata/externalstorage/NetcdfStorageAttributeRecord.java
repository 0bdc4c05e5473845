/*
 * Collects the distinct values seen for one attribute key within one external storage, stamped
 * with its creation time. addValue stops collecting once the distinct count exceeds a limit: the
 * set is emptied and the record stays excluded from then on.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

/**
 * ElasticSearch record for the key and values of attributes for the storage type
 */
public class NetcdfStorageAttributeRecord implements ElasticSearchRecord {
    private  String              key                             = null;
    private  String              externalStorageId               = null;
    private boolean excluded                         = false;
    private Set<String>          values                          = null;
    /**
     * Long.MIN_VALUE and a null values set remain after the no-arg constructor, so addValue
     * requires the two-argument one.
     */
    private long                 elasticSearchRecordCreationTime = Long.MIN_VALUE;

    public NetcdfStorageAttributeRecord() {
    }

    public NetcdfStorageAttributeRecord(String key, String externalStorageId) {
        this.key = key;
        this.values = new HashSet<>();
        this.externalStorageId = externalStorageId;
        elasticSearchRecordCreationTime = System.currentTimeMillis();
    }

    /**
     * Returns whether the record is excluded. With maxSize 2, adding "a" and "b" returns false;
     * "c" makes the size 3, clears the set and returns true; later calls return true without
     * storing. Repeated values do not grow the set.
     */
    public boolean addValue(String value, int maxSize) {
        if (excluded) {
            return true;
        }
        values.add(value);
        if (values.size() > maxSize) {
            values.clear();
            excluded = true;
        }
        return excluded;
    }

    public String getKey() {
        return key;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public Set<String> getValues() {
        return Collections.unmodifiableSet(values);
    }

    public String getExternalStorageId() {
        return externalStorageId;
    }

    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
