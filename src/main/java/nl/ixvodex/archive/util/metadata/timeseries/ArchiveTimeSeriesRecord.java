/*
 * Holds the metadata for one archived NetCDF file: parallel lists of location, archive location
 * and module instance ids, with a single parameter, time step, qualifier set and ensemble, plus
 * value scaling settings and task-run times. A record is built by one of several constructors and
 * then completed through setters and add, which appends to the three id lists together. compress
 * is meant to run once the lists are final; it drops the archive location list when it repeats the
 * locations. size reports the location count, and equals and hashCode decide which records count
 * as duplicates.
 */
package nl.ixvodex.archive.util.metadata.timeseries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.TextUtils;

public class ArchiveTimeSeriesRecord implements ElasticSearchRecord, TimeSeriesSizeProvider
{
    public static final String EMPTY_FIELD = "none";
    /**
     * Mutable and appended to by add; its length is what size reports.
     */
    private ArrayList<String> locationId = new ArrayList<>();
    private String relativePathNetcdfFile = null;
    private long weightedFileSize;
    private float fillValue;
    private float scaleFactor;
    private float offSet;
    private boolean sparse;
    /**
     * Starts as an immutable empty list, so callers must not add to it unless a constructor or
     * setter has replaced it.
     */
    private List<String> ensembleMemberIds = Collections.emptyList();
    /**
     * Kept in step with locationId by index; compress may replace it with an empty list once the
     * two match.
     */
    private ArrayList<String> archiveLocationId = new ArrayList<>();
    private String parameterId = null;
    private String archiveParameterId = null;
    private ArrayList<String> moduleInstanceId = new ArrayList<>();

    private String timeStepId = null;
    private List<String> qualifierIds = Collections.emptyList();
    private String ensembleId = null;
    /**
     * -1 means no type was given; only the two long constructors set it.
     */
    private int timeSeriesType = -1;
    private int timeSeriesValueType = -1;
    private boolean hasComments;
    private boolean hasFlags;
    /**
     * Long.MIN_VALUE marks a time that was never set, both here and for the task run times below.
     */
    private long forecastTime = Long.MIN_VALUE;
    private String workflowId = null;
    /**
     * Stamped only by the constructor that validates its arguments; records from the other
     * constructors report Long.MIN_VALUE.
     */
    private long elasticSearchRecordCreationTime = Long.MIN_VALUE;

    private String areaId;
    private String sourceId;

    // task run properties
    private long startTime = Long.MIN_VALUE;
    private long endTime = Long.MIN_VALUE;
    /**
     * The task-run constructor sets this to the current clock; otherwise it stays unset until
     * setDispatchTime.
     */
    private long dispatchTime = Long.MIN_VALUE;
    private String taskRunId;

    public ArchiveTimeSeriesRecord()
    {
    }

    public void setEnsembleMemberIds(List<String> ensembleMemberIds)
    {
        this.ensembleMemberIds = ensembleMemberIds;
    }

    public void setParameterId(String parameterId)
    {
        this.parameterId = parameterId;
    }

    /**
     * Stores the caller's list itself, so later add calls also grow that list.
     */
    public void setLocationId(ArrayList<String> locationId)
    {
        this.locationId = locationId;
    }

    public void setArchiveLocationId(ArrayList<String> archiveLocationId)
    {
        this.archiveLocationId = archiveLocationId;
    }

    public void setArchiveParameterId(String archiveParameterId)
    {
        this.archiveParameterId = archiveParameterId;
    }

    /**
     * Appends each argument to its own list without checking lengths; to keep locations and
     * archive locations aligned by index, pass lists of equal length. After compress has emptied
     * the archive list, new additions would no longer line up with the locations.
     */
    public void add(List<String> locationIds, List<String> archiveLocationIds, List<String> moduleInstanceIds)
    {
        locationId.addAll(locationIds);
        archiveLocationId.addAll(archiveLocationIds);
        moduleInstanceId.addAll(moduleInstanceIds);
    }

    /**
     * Used for task-run records; dispatch time is taken from the clock at construction, not from
     * an argument.
     */
    public ArchiveTimeSeriesRecord(String relativePathNetcdfFile, long forecastTime, String workflowId,
                                   String taskRunId, long startTime, long endTime)
    {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.forecastTime = forecastTime;
        this.workflowId = workflowId;
        this.taskRunId = taskRunId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dispatchTime = System.currentTimeMillis();
    }

    /**
     * @param relativePathNetcdfFile   netcdffile
     */
    public ArchiveTimeSeriesRecord(String relativePathNetcdfFile)
    {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
    }

    /**
     * @param relativePathNetcdfFile   netcdffile
     * @param forecastTime analyse time
     */
    public ArchiveTimeSeriesRecord(String relativePathNetcdfFile, long forecastTime)
    {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.forecastTime = forecastTime;
    }

    /**
     * @param relativePathNetcdfFile   netcdffile
     * @param ensembleMemberIds Ensemble Member Ids
     * @param forecastTime      analyse time
     */
    public ArchiveTimeSeriesRecord(String relativePathNetcdfFile, List<String> ensembleMemberIds, long forecastTime)
    {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.ensembleMemberIds = ensembleMemberIds;
        this.forecastTime = forecastTime;
    }

    /**
     * True only when both lists have the same size and each pair of entries matches under
     * TextUtils.equals. For example, [a, b] against [a, b] gives true, while [a] against [a, b]
     * fails on size; two empty lists also give true.
     */
    private static boolean compareLocationsAndArchiveLocations(List<String> locationIds, List<String> archiveLocationIds)
    {
        if (locationIds.size() != archiveLocationIds.size())
            return false;

        for (int i = 0; i < locationIds.size(); i++)
        {
            if (!TextUtils.equals(locationIds.get(i), archiveLocationIds.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Only the five checked arguments are validated up front. archiveLocationIds,
     * archiveParameter, moduleInstanceIds and ensembleMembers must also be non-null, or the copies
     * and intern calls below throw NullPointerException. Note the argument order fill, scale,
     * offset, which differs from the other long constructor.
     */
    public ArchiveTimeSeriesRecord(List<String> locationIds, boolean sparse, boolean hasComments, boolean hasFlags,
                                   float fill, float scale, float offset, List<String> archiveLocationIds, String parameter,
                                   String archiveParameter, List<String> moduleInstanceIds, List<String> ensembleMembers, String timeStep,
                                   List<String> qualifiers, String ensemble, int timeSeriesType, int timeSeriesValueType, long startTime, long endTime, String relativePathNetcdfFile)
    {
        Arguments.require.notNull(locationIds).notNull(parameter)
                .notNull(timeStep).notNull(qualifiers).notNull(ensemble);

        this.hasComments = hasComments;
        this.hasFlags = hasFlags;
        // NaN inputs fall back to neutral defaults: offset 0, fill -999 and scale 1. So a NaN
        // scale with an offset of 2.5 gives scale 1 and offset 2.5.
        this.offSet = !Float.isNaN(offset) ? offset : 0;
        this.fillValue = !Float.isNaN(fill) ? fill : -999;
        this.scaleFactor = !Float.isNaN(scale) ? scale : 1;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sparse = sparse;
        // Location lists are copied, so the caller's lists stay unaffected by add. The ensemble
        // member and qualifier lists below are only wrapped read-only and still reflect changes
        // the caller makes to the originals.
        this.locationId = new ArrayList<>(locationIds);
        this.archiveLocationId = new ArrayList<>(archiveLocationIds);
        // Interning lets the many records that share the same ids share one String instance.
        this.parameterId = parameter.intern();
        this.archiveParameterId = archiveParameter.intern();
        this.moduleInstanceId = new ArrayList<>(moduleInstanceIds);
        this.ensembleMemberIds = Collections.unmodifiableList(ensembleMembers);
        this.timeStepId = timeStep.intern();
        this.qualifierIds = Collections.unmodifiableList(qualifiers);
        this.ensembleId = ensemble.intern();
        this.timeSeriesType = timeSeriesType;
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
        this.timeSeriesValueType = timeSeriesValueType;
    }

    /**
     * Takes fill, offset, scale in that order, unlike the other long constructor. It checks
     * nothing for null and stores the ensemble member and qualifier lists as given. It sets no
     * times, so they all stay Long.MIN_VALUE and the creation time stays unset.
     */
    public ArchiveTimeSeriesRecord(boolean sparse, boolean hasComments, boolean hasFlags, float fill, float offset,
                                   float scale, List<String> locationIds, List<String> archiveLocationIds, String parameterId,
                                   String archiveParameterId, List<String> moduleInstanceIds, List<String> ensembleMemberIds, String timeStepId,
                                   List<String> qualifierIds, String ensembleId, int timeSeriesType, int timeSeriesValueType)
    {
        this.sparse = sparse;
        this.hasFlags = hasFlags;
        this.hasComments = hasComments;
        this.offSet = !Float.isNaN(offset) ? offset : 0;
        this.fillValue = !Float.isNaN(fill) ? fill : -999;
        this.scaleFactor = !Float.isNaN(scale) ? scale : 1;
        this.locationId = new ArrayList<>(locationIds);
        this.ensembleMemberIds = ensembleMemberIds;
        this.archiveLocationId = new ArrayList<>(archiveLocationIds);
        this.parameterId = parameterId;
        this.archiveParameterId = archiveParameterId;
        this.moduleInstanceId = new ArrayList<>(moduleInstanceIds);
        this.timeStepId = timeStepId;
        this.qualifierIds = qualifierIds;
        this.ensembleId = ensembleId;
        this.timeSeriesType = timeSeriesType;
        this.timeSeriesValueType = timeSeriesValueType;
    }

    public boolean isHasComments()
    {
        return hasComments;
    }

    public boolean isHasFlags()
    {
        return hasFlags;
    }

    public long getWeightedFileSize()
    {
        return weightedFileSize;
    }

    public float getFillValue()
    {
        return fillValue;
    }

    public boolean isSparse()
    {
        return sparse;
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    public float getOffSet()
    {
        return offSet;
    }

    public void setDispatchTime(long dispatchTime)
    {
        this.dispatchTime = dispatchTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setForecastTime(long forecastTime)
    {
        this.forecastTime = forecastTime;
    }

    public void setRelativePathNetcdFile(String relativePathNetcdfFile)
    {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
    }

    public void setWorkflowId(String workflowId)
    {
        this.workflowId = workflowId;
    }

    public void setAreaId(String areaId)
    {
        this.areaId = areaId;
    }

    public void setWeightedFileSize(long weightedFileSize)
    {
        this.weightedFileSize = weightedFileSize;
    }

    public void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    public void setTaskRunId(String taskRunId)
    {
        this.taskRunId = taskRunId;
    }

    public String getWorkflowId()
    {
        return workflowId;
    }

    public String getTaskRunId()
    {
        return taskRunId;
    }

    public int getTimeSeriesValueType()
    {
        return timeSeriesValueType;
    }

    public String getRelativePathNetcdfFile()
    {
        return relativePathNetcdfFile;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public long getForecastTime()
    {
        return forecastTime;
    }

    public String getAreaId()
    {
        return areaId;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    /**
     * Returns the live list, so changes made through it alter this record and its equality.
     */
    public List<String> getLocationId()
    {
        return this.locationId;
    }

    public List<String> getArchiveLocationId()
    {
        return this.archiveLocationId;
    }

    public String getParameterId()
    {
        return this.parameterId;
    }

    public String getArchiveParameterId()
    {
        return this.archiveParameterId;
    }

    /**
     * Read-only view of the live list, so it still shows ids appended later by add.
     */
    public List<String> getModuleInstanceId()
    {
        return Collections.unmodifiableList(moduleInstanceId);
    }

    public String getTimeStepId()
    {
        return this.timeStepId;
    }

    public List<String> getEnsembleMemberIds()
    {
        return ensembleMemberIds;
    }

    public List<String> getQualifierIds()
    {
        return this.qualifierIds;
    }

    public String getEnsembleId()
    {
        return this.ensembleId;
    }

    public int getTimeSeriesType()
    {
        return timeSeriesType;
    }

    public long getDispatchTime()
    {
        return this.dispatchTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveTimeSeriesRecord record = (ArchiveTimeSeriesRecord) o;
        // Ignores dispatch time, creation time, scaling, sparse, comment and flag markers,
        // workflow, task run and weighted size. Two records that differ only in those fields are
        // therefore equal.
        return timeSeriesType == record.timeSeriesType &&
               timeSeriesValueType == record.timeSeriesValueType &&
               forecastTime == record.forecastTime &&
               startTime == record.startTime &&
               endTime == record.endTime &&
               Objects.equals(locationId, record.locationId) &&
               Objects.equals(relativePathNetcdfFile, record.relativePathNetcdfFile) &&
               Objects.equals(ensembleMemberIds, record.ensembleMemberIds) &&
               Objects.equals(archiveLocationId, record.archiveLocationId) &&
               Objects.equals(parameterId, record.parameterId) &&
               Objects.equals(archiveParameterId, record.archiveParameterId) &&
               Objects.equals(moduleInstanceId, record.moduleInstanceId) &&
               Objects.equals(timeStepId, record.timeStepId) &&
               Objects.equals(qualifierIds, record.qualifierIds) &&
               Objects.equals(ensembleId, record.ensembleId) &&
               Objects.equals(areaId, record.areaId) &&
               Objects.equals(sourceId, record.sourceId);
    }

    /**
     * Call this only after all add calls. Comparing entry by entry means a reordered archive list
     * is kept.
     */
    public void compress()
    {
        // do not store archive locations separately when they equal the locations
        if (compareLocationsAndArchiveLocations(locationId, archiveLocationId))
            archiveLocationId = new ArrayList<>();
    }

    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields equals compares, so equal records always get equal hashes.
        return Objects.hash(locationId, archiveLocationId, parameterId, archiveParameterId,
                            moduleInstanceId, timeStepId, qualifierIds, ensembleId,
                            timeSeriesType);
    }

    @Override public long getElasticSearchRecordCreationTime()
    {
        return elasticSearchRecordCreationTime;
    }

    /**
     * Counts locations only; archive locations and module instances are not included.
     */
    @Override public int size()
    {
        return locationId.size();
    }
}
