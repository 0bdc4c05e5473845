/*
 * Record for one location: id, name, latitude, longitude, external NetCDF storage id and
 * Elasticsearch creation time. Identity is the pair of location id and storage id. equals and
 * hashCode ignore the name, the coordinates and the time.
 */
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public class LocationRecord implements ElasticSearchRecord {
    private String locationId = null;
    private String locationName = null;
    /**
     * Long.MIN_VALUE widened to float, about -9.22e18, serves as the unset value for both
     * coordinates.
     */
    private float lat = Long.MIN_VALUE;
    private float lon = Long.MIN_VALUE;
    private String externalNetcdfStorageId = null;
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;

    public LocationRecord()
    {
    }

    /**
     * Sets only the id; the other fields keep their defaults.
     */
    public LocationRecord(String locationId)
    {
        this.locationId = locationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationRecord that = (LocationRecord) o;
        // Two records with the same location id but different storage ids are not equal.
        return Objects.equals(locationId, that.locationId) && Objects.equals(externalNetcdfStorageId, that.externalNetcdfStorageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, externalNetcdfStorageId);
    }

    public LocationRecord(String locationId, String locationName, float lat, float lon, String externalNetcdfStorageId, long elasticSearchRecordCreationTime)
    {
        // intern() lets repeated ids and names share one String instance. A null locationId or
        // locationName throws NullPointerException here, while the one-argument constructor stores
        // the id as given.
        this.locationId = locationId.intern();
        this.locationName = locationName.intern();
        this.lat = lat;
        this.lon = lon;
        this.externalNetcdfStorageId = externalNetcdfStorageId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getExternalNetcdfStorageId() {return externalNetcdfStorageId;}
    public String getLocationId() {return locationId;}
    public String getLocationName() {return locationName;}
    public float getLat() {return lat;}
    public float getLon() {return lon;}

    @Override
    public long getElasticSearchRecordCreationTime() {return elasticSearchRecordCreationTime;}
}
