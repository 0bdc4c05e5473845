/*
 * Identifies one externally supplied time series by location, parameter, ensemble and ensemble
 * member. The class has no setters, so the constructor fixes all four values. The two-argument
 * constructor fills both ensemble fields with "none", so a plain series equals one built with
 * explicit "none" values. equals and hashCode both use all four fields, which lets the record
 * serve as a map or set key.
 */
package nl.ixvodex.archive.util.metadata.timeseries;

import java.util.Objects;

import nl.ixvodex.util.Arguments;

public class ExternalTimeSeriesRecord
{
    public static final String EMPTY_FIELD = "none";
    private String locationId = null;

    private String parameterId = null;
    private String ensembleId = null;
    private String ensembleMemberId = null;

    /**
     * Both ids must be non-null; the ensemble fields become the "none" marker.
     */
    public ExternalTimeSeriesRecord(String locationId, String parameterId)
    {
        Arguments.require.notNull(locationId).notNull(parameterId);
        this.locationId = locationId;
        this.parameterId = parameterId;
        this.ensembleId = EMPTY_FIELD;
        this.ensembleMemberId = EMPTY_FIELD;
    }

    public ExternalTimeSeriesRecord(String locationId, String parameterId, String ensembleId, String ensembleMemberId)
    {
        Arguments.require.notNull(locationId).notNull(parameterId).notNull(ensembleId).notNull(ensembleMemberId);
        this.locationId = locationId;
        this.parameterId = parameterId;
        this.ensembleId = ensembleId;
        this.ensembleMemberId = ensembleMemberId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalTimeSeriesRecord record = (ExternalTimeSeriesRecord) o;
        return Objects.equals(locationId, record.locationId) && Objects.equals(parameterId, record.parameterId) && Objects.equals(ensembleId, record.ensembleId) && Objects.equals(ensembleMemberId, record.ensembleMemberId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(locationId, parameterId, ensembleId, ensembleMemberId);
    }

    /**
     * Leaves every field null, and such records equal only one another.
     */
    public ExternalTimeSeriesRecord()
    {
    }

    public String getLocationId()
    {
        return this.locationId;
    }

    public String getParameterId()
    {
        return this.parameterId;
    }

    public String getEnsembleId()
    {
        return this.ensembleId;
    }

    public String getEnsembleMemberId()
    {
        return this.ensembleMemberId;
    }
}
