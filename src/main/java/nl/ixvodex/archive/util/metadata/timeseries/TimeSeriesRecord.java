/*
 * Identifies a single time series by one location, parameter, module instance, time step,
 * qualifier string, ensemble and ensemble member, each paired where relevant with its archive
 * counterpart. The constructor interns every string so that identical ids share one instance
 * across many records. equals and hashCode both use all ten fields, so records can serve as map or
 * set keys. Unlike the archive record, every id here is a single value rather than a list.
 */
package nl.ixvodex.archive.util.metadata.timeseries;

import java.util.Objects;

import nl.ixvodex.util.Arguments;

public class TimeSeriesRecord
{
    public static final String EMPTY_FIELD = "none";
    private String locationId = null;
    private String archiveLocationId = null;
    private String parameterId = null;
    private String archiveParameterId = null;
    private String moduleInstanceId = null;
    private String timeStepId = null;
    private String qualifierIds = null;
    private String ensembleId = null;
    private String ensembleMemberId = null;
    /**
     * Stays -1 for records made with the no-argument constructor.
     */
    private int timeSeriesType = -1;

    public TimeSeriesRecord()
    {
    }

    /**
     * Location, parameter, time step, qualifiers, ensemble and ensemble member are validated.
     * archiveLocation and archiveParameter are not, but a null there throws NullPointerException
     * from intern. moduleInstance alone may be null and is then stored as null.
     */
    public TimeSeriesRecord(String location, String archiveLocation, String parameter, String archiveParameter,
                            String moduleInstance, String timeStep, String qualifiers, String ensemble,
                            String ensembleMember, int timeSeriesType)
    {
        Arguments.require.notNull(location).notNull(parameter)
                .notNull(timeStep).notNull(qualifiers).notNull(ensemble).notNull(ensembleMember);
        this.locationId = location.intern();
        this.archiveLocationId = archiveLocation.intern();
        this.parameterId = parameter.intern();
        this.archiveParameterId = archiveParameter.intern();
        this.moduleInstanceId = moduleInstance != null ? moduleInstance.intern() : null;
        this.timeStepId = timeStep.intern();
        this.qualifierIds = qualifiers.intern();
        this.ensembleId = ensemble.intern();
        this.ensembleMemberId = ensembleMember.intern();
        this.timeSeriesType = timeSeriesType;
    }

    public String getArchiveLocationId()
    {
        return this.archiveLocationId;
    }

    public String getArchiveParameterId()
    {
        return this.archiveParameterId;
    }

    public int getTimeSeriesType()
    {
        return timeSeriesType;
    }

    public String getLocationId()
    {
        return locationId;
    }

    public String getParameterId()
    {
        return parameterId;
    }

    public String getModuleInstanceId()
    {
        return moduleInstanceId;
    }

    public String getTimeStepId()
    {
        return timeStepId;
    }

    /**
     * Holds all qualifiers as one string, so two records match only when the strings are
     * identical.
     */
    public String getQualifierIds()
    {
        return qualifierIds;
    }

    public String getEnsembleId()
    {
        return ensembleId;
    }

    public String getEnsembleMemberId()
    {
        return ensembleMemberId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSeriesRecord record = (TimeSeriesRecord) o;
        // Uses Objects.equals, so fields left null by the no-argument constructor still compare
        // without error.
        return timeSeriesType == record.timeSeriesType &&
               Objects.equals(locationId, record.locationId) &&
               Objects.equals(archiveLocationId, record.archiveLocationId) &&
               Objects.equals(parameterId, record.parameterId) &&
               Objects.equals(archiveParameterId, record.archiveParameterId) &&
               Objects.equals(moduleInstanceId, record.moduleInstanceId) &&
               Objects.equals(timeStepId, record.timeStepId) &&
               Objects.equals(qualifierIds, record.qualifierIds) &&
               Objects.equals(ensembleId, record.ensembleId) &&
               Objects.equals(ensembleMemberId, record.ensembleMemberId);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same ten fields equals compares, so equal records always share a hash.
        return Objects.hash(locationId, archiveLocationId, parameterId, archiveParameterId,
                            moduleInstanceId, timeStepId, qualifierIds, ensembleId, ensembleMemberId,
                            timeSeriesType);
    }
}
