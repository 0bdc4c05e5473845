/*
 * Groups the attributes seen for one parameter and location pair, stamped with its creation time.
 * The two-argument constructor requires both ids non-null and non-empty and starts an empty set;
 * addAttributes merges in more, dropping duplicates by NetcdfStorageAttribute equality, and
 * clearAttributes empties it.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.util.Arguments;

public class NetcdfStorageForecastAggregatedMetaDataRecord implements ElasticSearchRecord {

    private String parameterId = null;
    private String locationId = null;
    private Set<NetcdfStorageAttribute> attributes = null;
    private long elasticSearchRecordCreationTime = 0;

    public NetcdfStorageForecastAggregatedMetaDataRecord() {
    }

    /**
     * Needs the set created by the two-argument constructor; after the no-arg constructor
     * attributes is null.
     */
    public void addAttributes(Set<NetcdfStorageAttribute> newAttributes) {
        attributes.addAll(newAttributes);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public NetcdfStorageForecastAggregatedMetaDataRecord(String parameterId, String locationId) {

        Arguments.require.notNull(parameterId).notNull(locationId)
                .notEmpty(parameterId).notEmpty(locationId);

        this.parameterId = parameterId;
        this.locationId = locationId;
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
        this.attributes = new HashSet<>();
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * A read-only view of the live set, so it reflects later addAttributes and clearAttributes
     * calls.
     */
    public Set<NetcdfStorageAttribute> getAttributes() {
        return Collections.unmodifiableSet(attributes);
    }


    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
