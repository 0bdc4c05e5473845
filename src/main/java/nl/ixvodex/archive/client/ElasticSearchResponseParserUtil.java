/*
 * Static helpers that read typed values out of a hit's source map, with fallbacks for absent
 * fields. Timestamp getters try a primary key first and then an alternative key. When neither is
 * present they return Long.MAX_VALUE.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

public final class ElasticSearchResponseParserUtil {
    private ElasticSearchResponseParserUtil() {
    }

    /**
     * Returns the stored list as is, or a new empty list when the key is absent.
     */
    public static ArrayList<TimeSeriesRecord> getTimeSeriesArrayList(Map<String, Object> sourceAsMap, String field) {
        if (sourceAsMap.containsKey(field)) {
            return (ArrayList<TimeSeriesRecord>) sourceAsMap.get(field);
        } else {
            return new ArrayList<>();
        }
    }

    public static ArrayList<String> getArrayList(Map<String, Object> sourceAsMap, String field) {
        if (sourceAsMap.containsKey(field)) {
            return (ArrayList<String>) sourceAsMap.get(field);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Checks creationTime first, then elasticSearchRecordCreationTime; both must hold a Long when
     * present.
     */
    public static long getElasticSearchRecordCreationTime(Map<String, Object> sourceAsMap) {
        if (sourceAsMap.get("creationTime") != null) {
            return (long) sourceAsMap.get("creationTime");
        }

        if (sourceAsMap.get("elasticSearchRecordCreationTime") != null) {
            return (long) sourceAsMap.get("elasticSearchRecordCreationTime");
        }
        return Long.MAX_VALUE;
    }

    /**
     * Accepts both Integer and Long, because small JSON numbers come back as Integer; for example
     * Integer 5 gives 5L.
     */
    public static long parseToLong(Map<String, Object> sourceAsMap, String name) {
        if (!sourceAsMap.containsKey(name)) {
            // An absent field is an error, unlike the time getters, which fall back to a default.
            throw new RuntimeException("Field " + name + " not found");
        }
        final Object value = sourceAsMap.get(name);
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Long) {
            return (long) value;
        }
        // Any other value type, including an explicit null, yields Long.MAX_VALUE.
        return Long.MAX_VALUE;
    }

    /**
     * Same lookup order as the record creation time: archiveTime first, then dataSetCreationTime.
     */
    public static long getDataSetCreationTime(Map<String, Object> sourceAsMap) {
        if (sourceAsMap.get("archiveTime") != null) {
            return (long) sourceAsMap.get("archiveTime");
        }

        if (sourceAsMap.get("dataSetCreationTime") != null) {
            return (long) sourceAsMap.get("dataSetCreationTime");
        }
        return Long.MAX_VALUE;
    }
}
