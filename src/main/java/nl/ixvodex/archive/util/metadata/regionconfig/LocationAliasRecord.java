/*
 * Record linking an alias to a location within a location group, with an Elasticsearch creation
 * time. Equality and hash use location id, group identifier and alias together and ignore the
 * creation time, so records created at different times can compare equal.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class LocationAliasRecord implements ElasticSearchRecord {

    private String locationId = null;
    private String locationGroupIdentifier = null;
    private String alias = null;
    /**
     * Stays at Long.MIN_VALUE when the three-argument constructor is used.
     */
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;

    public LocationAliasRecord()
    {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        final LocationAliasRecord that = (LocationAliasRecord) o;
        return (Objects.equals(locationId, that.locationId) && (Objects.equals(locationGroupIdentifier, that.locationGroupIdentifier) && Objects.equals(alias, that.alias)));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; Objects.hash accepts null values.
        int result = Objects.hash(locationId, locationGroupIdentifier, alias);
        return result;
    }

    /**
     * Leaves the creation time at Long.MIN_VALUE. Such a record still equals one built with the
     * four-argument constructor from the same three strings.
     */
    public LocationAliasRecord(
            String locationId, String locationGroupIdentifier,
            String alias)
    {
        this.locationId = locationId;
        this.locationGroupIdentifier = locationGroupIdentifier;
        this.alias = alias;
    }

    public LocationAliasRecord(
            String locationId, String locationGroupIdentifier,
            String alias, long elasticSearchRecordCreationTime)
    {
        this.locationId = locationId;
        this.locationGroupIdentifier = locationGroupIdentifier;
        this.alias = alias;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationGroupIdentifier() {
        return locationGroupIdentifier;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public long getElasticSearchRecordCreationTime() {return elasticSearchRecordCreationTime;}
}
