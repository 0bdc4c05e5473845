/*
 * Holds the in-memory description of one archived simulation data set: its area, source, creation
 * time and run info file, plus the NetCDF, state, modifier, report and what-if files that belong
 * to it. The reader builds an instance from an existing XML file with run info attached. The
 * writer builds one for a new data set without run info. Both then fill it through the add
 * methods. createComplexType turns the collected lists into the Castor tree that the writer
 * marshals, and the query methods answer period, key word, data file and source id questions from
 * the same lists in insertion order.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.KeyWords;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.SourceIdProvider;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.archive.util.metadata.states.StateContent;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfo;
import nl.ixvodex.fews.castor.archive.AppliedModifiersComplexType;
import nl.ixvodex.fews.castor.archive.AppliedWhatIfComplexType;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.GeneratedReportsComplexType;
import nl.ixvodex.fews.castor.archive.ModuleStateComplexType;
import nl.ixvodex.fews.castor.archive.ModuleStatesComplexType;
import nl.ixvodex.fews.castor.archive.RunInfoFileComplexType;
import nl.ixvodex.fews.castor.archive.SimulationMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.MetaDataVersionType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class SimulationMetaData
    implements MetaData, SimulationMetaDataProvider, SourceIdProvider, NetcdfMetaData {

  /**
   * Run info read next to the metadata. It is null when the writer constructor is used, and then
   * dispatch time and time zero fall back to Long.MIN_VALUE and the workflow id to null.
   */
  private ArchiveRunInfo archiveRunInfo = null;

  /**
   * A new calendar per call, fixed to GMT, so creation times become Castor date and time fields
   * regardless of the default time zone and no mutable calendar is shared.
   */
  private static Calendar getCalendar() {
    final Calendar calendar = new GregorianCalendar(0, 0, 0);
    calendar.setTimeZone(TimeZoneUtils.GMT);
    return calendar;
  }

  /**
   * NetCDF contents in insertion order. They drive size, getPeriod, the source ids and the netcdf
   * elements of the XML.
   */
  private final ArrayList<NetcdfContent> list = new ArrayList<>();
  private final ArrayList<String> relativePathModifiers = new ArrayList<>();
  private final ArrayList<String> relativePathReports = new ArrayList<>();
  /**
   * Module states. addStates keeps out any entry equal to one already present.
   */
  private final ArrayList<StateContent> stateList = new ArrayList<>();
  /**
   * Optional what-if scenario path. It reaches the XML only when it is non-null.
   */
  private String relativePathWhatIfScenario = null;

  private final File runInfoFile;
  private final File metaDataFile;
  private final String areaId;
  private final String sourceId;
  private final long creationTime;
  private ArchiveTimeSeriesType archiveTimeSeriesType;
  private final String dataSetName;
  private final Properties properties;

  /**
   * Used by the reader, which has already parsed the run info.
   */
  SimulationMetaData(ArchiveRunInfo archiveRunInfo, File runInfoFile, File metaDataFile, String areaId, String sourceId, long creationTime, ArchiveTimeSeriesType archiveTimeSeriesType, String dataSetName, Properties properties) {
    this.archiveRunInfo = archiveRunInfo;
    this.metaDataFile = metaDataFile;
    this.areaId = areaId;
    this.sourceId = sourceId;
    this.creationTime = creationTime;
    this.archiveTimeSeriesType = archiveTimeSeriesType;
    this.runInfoFile = runInfoFile;
    this.dataSetName = dataSetName;
    this.properties = properties;
  }

  /**
   * Used by the writer for a new data set. It leaves archiveRunInfo null, so time-zero based
   * checks such as isPartOf see Long.MIN_VALUE.
   */
  SimulationMetaData(final long creationTime,
                     final String areaId,
                     final String sourceId,
                     final File runInfoFile,
                     final ArchiveTimeSeriesType archiveTimeSeriesType,
                     final File metaDataFile,
                     final String dataSetName,
                     final Properties properties) {
    this.creationTime = creationTime;
    this.areaId = areaId;
    this.sourceId = sourceId;
    this.runInfoFile = runInfoFile;
    this.archiveTimeSeriesType = archiveTimeSeriesType;
    this.metaDataFile = metaDataFile;
    this.dataSetName = dataSetName;
    this.properties = properties;
  }

  public File getRunInfoFile() {
    return runInfoFile;
  }

  /**
   * Sums the sizes reported by each NetCDF content, which gives zero when no file was added.
   */
  public int size() {
    int result = 0;
    for (NetcdfContent netcdfContent : list) {
      result += netcdfContent.size();
    }
    return result;
  }

  /**
   * Takes the earliest start and the latest end over all NetCDF periods. For example, 100..200 and
   * 150..300 give 100..300. With no files both sentinels stay untouched and Period.ANY_TIME is
   * returned.
   */
  public Period getPeriod() {
    long startTime = Long.MAX_VALUE;
    long endTime = Long.MIN_VALUE;
    for (int i = 0; i < list.size(); i++) {
      final Period period = list.get(i).getPeriod();
      if (startTime > period.getStartTime())
        startTime = period.getStartTime();
      if (endTime < period.getEndTime())
        endTime = period.getEndTime();
    }

    if ((startTime == Long.MAX_VALUE) && (endTime == Long.MIN_VALUE))
      return Period.ANY_TIME;
    return new Period(startTime, endTime);
  }

  /**
   * Answers true for any event type that carries forecast data, whatever this data set actually
   * holds.
   */
  @Override
  public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
    if (eventType.hasForecastData()) {
      return true;// consider only forecast data sets
    }
    return false;
  }

  /**
   * Matches when the run's time zero lies in the given period and the area ids are equal by
   * TextUtils.equals. Without run info, time zero is Long.MIN_VALUE.
   */
  @Override
  public boolean isPartOf(String areaId, Period timeSeriesPeriod) {
    return timeSeriesPeriod.contains(getTime0())
           && TextUtils.equals(areaId, this.areaId);
  }

  /**
   * Long.MIN_VALUE marks an unknown dispatch time when no run info is present.
   */
  public long getDispatchTime() {
    return archiveRunInfo == null ? Long.MIN_VALUE : archiveRunInfo.getDispatchTime();
  }

  public String getWorkFlowId() {
    return archiveRunInfo == null ? null : archiveRunInfo.getWorkflowId();
  }

  public long getTime0() {
    return archiveRunInfo == null ? Long.MIN_VALUE : archiveRunInfo.getTime0();
  }

  @Override
  public int netcdfFileCount() {
    return list.size();
  }

  @Override
  public NetcdfContent getNetcdf(int index) {
    return list.get(index);
  }

  /**
   * Linear search by URL that returns the first match, or null when none matches.
   */
  @Override
  public NetcdfContent getNetcdf(String url) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getUrl().equals(url)) {
        return list.get(i);
      }
    }
    return null;
  }

  public String getRelativeModifierPath(int i) {
    return relativePathModifiers.get(i);
  }

  public String getRelativeReportsPath(int i) {
    return relativePathReports.get(i);
  }

  /**
   * Index order follows insertion, after duplicate states were skipped. Out-of-range indexes throw
   * IndexOutOfBoundsException.
   */
  public String getRelativeStatesPath(int i) {
    return stateList.get(i).getRelativeFilePath();
  }

  public StateContent getStateContent(int i) {
    return stateList.get(i);
  }

  public int modifierFileCount() {
    return relativePathModifiers.size();
  }

  public int reportsFileCount() {
    return relativePathReports.size();
  }

  @Override
  public int statesFileCount() {
    return stateList.size();
  }

  @Override
  public StateContent getState(int stateIndex) {
    return stateList.get(stateIndex);
  }

  public void setArchiveTimeSeriesType(ArchiveTimeSeriesType archiveTimeSeriesType) {
    this.archiveTimeSeriesType = archiveTimeSeriesType;
  }

  /**
   * Paths are appended as given, duplicates included.
   */
  void addModifiers(final String relativePathModifiers) {
    this.relativePathModifiers.add(relativePathModifiers);
  }

  void addReports(final String relativePathReports) {
    this.relativePathReports.add(relativePathReports);
  }

  /**
   * A state that equals one already present, by StateContent.equals, is skipped, so adding the
   * same state twice leaves one entry.
   */
  void addStates(final StateContent stateContent) {
    if (stateList.contains(stateContent)) {
      return;
    }
    this.stateList.add(stateContent);
  }

  /**
   * Unlike addStates there is no duplicate check, so the same content added twice is listed and
   * written twice.
   */
  public void addNetcdfContent(final NetcdfContent netcdf) {
    list.add(netcdf);
  }

  /**
   * Builds the XML tree with a fixed version, ids and shared settings, a creation time rounded to
   * whole seconds in GMT, and one element per NetCDF file. Modifiers, reports, what-if and states
   * are added only when present. The run info element is set on every call.
   */
  public SimulationMetaDataComplexType createComplexType() {
    final SimulationMetaDataComplexType complexType = new SimulationMetaDataComplexType();
    //Meta info
    complexType.setVersion(MetaDataVersionType.VALUE_0);
    complexType.setAreaId(areaId);
    complexType.setSourceId(sourceId);
    complexType.setSharedGeneralSettingsGroup(ArchiveUtil.createSharedGeneralSettingsGroup(properties, dataSetName));
    complexType.setTimeSeriesType(archiveTimeSeriesType);

    //Creation time
    final Calendar calendar = getCalendar();
    final DateTimeComplexType creationTimeComplexType = new DateTimeComplexType();
    // The calendar starts at year 0 and is fully overwritten here, so only this rounded
    // millisecond value decides the stored date and time.
    calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
    creationTimeComplexType.setDate(ArchiveCastorUtils.getCastorDate(calendar));
    creationTimeComplexType.setTime(ArchiveCastorUtils.getCastorTime(calendar));
    complexType.setCreationTime(creationTimeComplexType);

    //Netcdf files
    for (NetcdfContent netcdfContent : list) {
      complexType.addNetcdf(netcdfContent.createSimulatedComplexType());
    }

    //Modifiers
    if (!relativePathModifiers.isEmpty()) {
      final AppliedModifiersComplexType appliedModifiersComplexType = new AppliedModifiersComplexType();
      for (String modifierPath : relativePathModifiers) {
        appliedModifiersComplexType.addRelativeFilePath(modifierPath);
      }
      complexType.setModifiers(appliedModifiersComplexType);
    }

    //Reports
    if (!relativePathReports.isEmpty()) {
      final GeneratedReportsComplexType genReports = new GeneratedReportsComplexType();
      for (String reportPath : relativePathReports) {
        genReports.addRelativeFilePath(reportPath);
      }
      complexType.setReports(genReports);
    }

    //applied what-if
    if (relativePathWhatIfScenario != null) {
      final AppliedWhatIfComplexType appliedWhatIfComplexType = new AppliedWhatIfComplexType();
      appliedWhatIfComplexType.setRelativeFilePath(relativePathWhatIfScenario);
      complexType.setWhatIf(appliedWhatIfComplexType);
    }

    //States
    if (!stateList.isEmpty()) {
      final ModuleStatesComplexType statesComplexType = new ModuleStatesComplexType();

      for (StateContent stateContent : stateList) {
        final ModuleStateComplexType moduleStateComplexType = new ModuleStateComplexType();
        moduleStateComplexType.setRelativeFilePath(stateContent.getRelativeFilePath());
        moduleStateComplexType.setModuleInstanceId(stateContent.getModuleInstanceId());
        // State times are also rounded to whole seconds and written in GMT.
        moduleStateComplexType.setStateTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(stateContent.getCreationTime()),
              TimeZoneUtils.GMT));
        moduleStateComplexType.setEnsembleId(stateContent.getEnsembleId());
        statesComplexType.addState(moduleStateComplexType);
      }
      complexType.setStates(statesComplexType);
    }

    //Run info
    final RunInfoFileComplexType runInfoFileComplexType = new RunInfoFileComplexType();
    complexType.setRunInfo(runInfoFileComplexType);
    //set default path
    runInfoFileComplexType.setRelativeFilePath(runInfoFile.getName());

    return complexType;
  }

  public String getRelativePathWhatIfScenario() {
    return relativePathWhatIfScenario;
  }

  public void setRelativePathWhatIfScenario(String relativePathWhatIfScenario) {
    this.relativePathWhatIfScenario = relativePathWhatIfScenario;
  }

  @Override
  public File getMetaDataFile() {
    return metaDataFile;
  }

  /**
   * Returns the creation time of the first NetCDF content whose URL equals the argument, or
   * Long.MIN_VALUE if none matches.
   */
  @Override
  public long getCreationTimeNetcdfFile(String netcdfFile) {
    for (NetcdfContent netcdfContent : list) {
      if (netcdfContent.getUrl().equals(netcdfFile)) {
        return netcdfContent.getCreationTime();
      }
    }
    return Long.MIN_VALUE;
  }

  public String getAreaId() {
    return areaId;
  }

  @Override
  public String getDataSetType() {
    return MetaDataTypes.simulated.toString();
  }

  @Override
  public Set<String> getAreaIds() {
    // Empty set when no area id is set, otherwise an immutable single-element set.
    return areaId == null ? Set.of() : Set.of(areaId);
  }

  /**
   * Starts from the NetCDF key words and appends a forecast time key word built from time zero,
   * but only when run info is available.
   */
  @Override
  public List<String> getContentKeyWords() {
    final List<String> keyWords = getNetcdfKeyWords();
    if (archiveRunInfo != null) keyWords.add(MetaData.dateTimeKeyWord(KeyWords.FORECAST_TIME, getTime0()));
    return keyWords;
  }

  /**
   * Lists each referenced file with its resource type: NetCDF files first, then states, modifiers
   * and reports, and finally the run info file.
   */
  @Override
  public List<Box<String, String>> getDataFiles() {
    final List<Box<String, String>> files = getNetcdfFiles();
    for (StateContent state : stateList) files.add(new Box<>(state.getRelativeFilePath(), ResourceType.state.toString()));
    for (String modifier : relativePathModifiers) files.add(new Box<>(modifier, ResourceType.modifier.toString()));
    for (String report : relativePathReports) files.add(new Box<>(report, ResourceType.report.toString()));
    files.add(getDataFile(runInfoFile, ResourceType.runinfo));
    return files;
  }

  @Override
  public long getDataSetCreationTime() {
    return creationTime;
  }

  /**
   * Collects the distinct non-null source ids of the NetCDF contents plus the data set's own
   * source id. The result may be empty.
   */
  @Override
  public Set<String> getSourceIds() {
    final Set<String> sourceIds = new HashSet<>();
    for (NetcdfContent netcdfContent : list) {
      final String sourceId = netcdfContent.getSourceId();
      if (sourceId == null)
        continue;
      sourceIds.add(sourceId);
    }
    if (this.sourceId != null)
      sourceIds.add(this.sourceId);
    return sourceIds;
  }

  public String getSourceId() {
    return sourceId;
  }

  public Properties getProperties() {
    return properties;
  }

}
