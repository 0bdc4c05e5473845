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
    private int timeSeriesType = -1;

    public TimeSeriesRecord()
    {
    }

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
        return timeSeriesType == record.timeSeriesType &&
               locationId.equals(record.locationId) &&
               archiveLocationId.equals(record.archiveLocationId) &&
               parameterId.equals(record.parameterId) &&
               archiveParameterId.equals(record.archiveParameterId) &&
               Objects.equals(moduleInstanceId, record.moduleInstanceId) &&
               timeStepId.equals(record.timeStepId) &&
               qualifierIds.equals(record.qualifierIds) &&
               ensembleId.equals(record.ensembleId) &&
               ensembleMemberId.equals(record.ensembleMemberId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(locationId, archiveLocationId, parameterId, archiveParameterId,
                            moduleInstanceId, timeStepId, qualifierIds, ensembleId, ensembleMemberId,
                            timeSeriesType);
    }
}
