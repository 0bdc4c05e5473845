/*
 * Value holder for one key/value pair: two nullable strings set together by the two-argument
 * constructor, with value equality so pairs can be compared or used as set and map keys.
 */
package nl.ixvodex.archive.util.metadata.attribute;

import java.util.Objects;

/**
 * One key/value pair of the nested field attributes of an index record.
 */
public class NestedAttributeRecord {

    /**
     * Both stay null when the no-argument constructor is used; only the two-argument constructor
     * gives them values.
     */
    private String key = null;
    private String value = null;

    public NestedAttributeRecord() {
    }

    public NestedAttributeRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Equal when key and value both match, with two nulls counting as a match; instanceof also
     * accepts subclass instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NestedAttributeRecord)) return false;
        NestedAttributeRecord that = (NestedAttributeRecord) o;
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    /**
     * Hashes the same two fields that equals compares, so equal records always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
