/*
 * Reads a simulation metadata XML file back into a SimulationMetaData. readMetaData checks the
 * schema and unmarshals with Castor. It then reads the run info file that sits next to the
 * metadata file and rebuilds the NetCDF contents, what-if path, modifiers, reports and states in
 * that order. A failed schema check or a missing run info file gives null rather than an
 * exception, while read errors surface as IOException. The class only offers static methods and
 * cannot be instantiated.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.Header;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.TimeSeriesStatistics;
import nl.ixvodex.archive.util.metadata.states.StateContent;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfo;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfoReader;
import nl.ixvodex.fews.castor.archive.AppliedModifiersComplexType;
import nl.ixvodex.fews.castor.archive.AttributeComplexType;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.GeneratedReportsComplexType;
import nl.ixvodex.fews.castor.archive.ModuleStateComplexType;
import nl.ixvodex.fews.castor.archive.ModuleStatesComplexType;
import nl.ixvodex.fews.castor.archive.SimulationMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.SimulationNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SimulationMetaDataReader {

  private static final Logger log = LogManager.getLogger();

  private SimulationMetaDataReader() {
  }

  /**
   * Callers must handle null, which comes back when the file fails the simulationMetaData.xsd
   * check or its run info file does not exist.
   */
  public static SimulationMetaData readMetaData(final File simulationMetaDataFile)
      throws IOException {
    if (!ArchiveMetadataUtil.verifySchema(simulationMetaDataFile, "simulationMetaData.xsd")) {
      return null;
    }
    final SimulationMetaDataComplexType complexType = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(simulationMetaDataFile)), simulationMetaDataFile.getPath(), SimulationMetaDataComplexType.class);

    // Creation time is read as GMT, the zone the writer uses.
    final long creationTime = ArchiveCastorUtils.getDateTime(complexType.getCreationTime(), TimeZoneUtils.GMT);
    final String areaId = complexType.getAreaId();
    final String sourceId = complexType.getSourceId();
    final ArchiveTimeSeriesType archiveTimeSeriesType = complexType.getTimeSeriesType();
    final String relative = complexType.getRunInfo().getRelativeFilePath();
    // The run info path is relative to the folder of the metadata file, so a stored name run.xml
    // resolves to that folder plus run.xml.
    final File runInfoFile = new File(simulationMetaDataFile.getParentFile().getAbsolutePath() + File.separator + relative);
    // A data set without its run info file is skipped with an info log line, not an error.
    if (!runInfoFile.exists()) {
      log.info("The run info file is not available. The data set " + runInfoFile + " will be skipped");
      return null;
    }
    final ArchiveRunInfo archiveRunInfo;
    // try-with-resources closes the run info reader once the run info has been taken.
    try (final ArchiveRunInfoReader runInfoReader = new ArchiveRunInfoReader(runInfoFile)) {
      archiveRunInfo = runInfoReader.getRunInfo();
    }

    final String dataSetName = ArchiveUtil.getDataSetName(complexType.getSharedGeneralSettingsGroup());
    final Properties properties = ArchiveUtil.getProperties(complexType.getSharedGeneralSettingsGroup());
    final SimulationMetaData simulationMetaData = new SimulationMetaData(archiveRunInfo, runInfoFile, simulationMetaDataFile, areaId, sourceId, creationTime, archiveTimeSeriesType, dataSetName, properties);

    simulationMetaData.setArchiveTimeSeriesType(complexType.getTimeSeriesType());

    //Netcdf files
    for (int i = 0; i < complexType.getNetcdfCount(); i++) {
      SimulationNetcdfComplexType simulationNetcdf = complexType.getNetcdf(i);
      final NetcdfContent netcdfContent = createNetcdfContent(simulationNetcdf);
      simulationMetaData.addNetcdfContent(netcdfContent);
    }

    //what-if
    if (complexType.getWhatIf() != null) {
      simulationMetaData.setRelativePathWhatIfScenario(complexType.getWhatIf().getRelativeFilePath());
    }

    //modifiers
    final AppliedModifiersComplexType modifiers = complexType.getModifiers();
    if (modifiers != null) {
      for (int i = 0; i < modifiers.getRelativeFilePathCount(); i++) {
        simulationMetaData.addModifiers(modifiers.getRelativeFilePath(i));
      }
    }

    //reports
    final GeneratedReportsComplexType reports = complexType.getReports();
    if (reports != null) {
      for (int i = 0; i < reports.getRelativeFilePathCount(); i++) {
        simulationMetaData.addReports(reports.getRelativeFilePath(i));
      }
    }

    //states
    final ModuleStatesComplexType statesComplexType = complexType.getStates();
    // Two state layouts are read. The first is a plain list of relative paths, from which details
    // are derived per zip file path. The second is full state elements with module instance id,
    // time and ensemble id. The path list wins whenever it is non-empty.
    if (statesComplexType != null) {
      if (statesComplexType.getRelativeFilePathCount() > 0) {
        addStateContents(simulationMetaData, statesComplexType.getRelativeFilePath());
      } else {
        addStateContents(simulationMetaData, statesComplexType.getState());
      }
    }

    return simulationMetaData;
  }

  /**
   * Rebuilds one NetCDF content from its XML element: path, value type, GMT start and end,
   * optional creation time, source id, headers and storage attributes. A missing creation time
   * becomes Long.MIN_VALUE, and each content gets a fresh TimeSeriesStatistics.
   */
  private static NetcdfContent createNetcdfContent(final SimulationNetcdfComplexType simulationNetcdfComplexType) {
    final String relativeFilePath = simulationNetcdfComplexType.getRelativeFilePath();
    final ValueType valueType = simulationNetcdfComplexType.getValueType();
    final long startTime = ArchiveCastorUtils.getDateTime(simulationNetcdfComplexType.getStartTime(), TimeZoneUtils.GMT);
    final long endTime = ArchiveCastorUtils.getDateTime(simulationNetcdfComplexType.getEndTime(), TimeZoneUtils.GMT);
    final TimeSeriesStatistics statistics = new TimeSeriesStatistics();
    final long creationTime = simulationNetcdfComplexType.getCreationTime() == null ? Long.MIN_VALUE
        : ArchiveCastorUtils.getDateTime(simulationNetcdfComplexType.getCreationTime(), TimeZoneUtils.GMT);
    final NetcdfContent netcdf = new NetcdfContent(relativeFilePath, valueType, null, null,
        creationTime, startTime,
        endTime, Long.MIN_VALUE, statistics,
        simulationNetcdfComplexType.getSourceId());

    // Each header gets one parameter, an ensemble id, its domain parameter ids and its locations
    // and ensemble members, copied in document order.
    for (int j = 0; j < simulationNetcdfComplexType.getHeaderCount(); j++) {
      ContentHeaderComplexType headerComplexType = simulationNetcdfComplexType.getHeader(j);
      final String[] locations = headerComplexType.getLocationId();
      final String[] ensembles = headerComplexType.getEnsembleMemberId();
      final String parameter = headerComplexType.getParameterId();
      final String ensembleId = headerComplexType.getEnsembleId();

      final ArrayList<String> domainIds = new ArrayList<>();
      for (int domainIndex = 0; domainIndex < headerComplexType.getDomainParameterIdCount(); domainIndex++) {
        domainIds.add(headerComplexType.getDomainParameterId(domainIndex));
      }
      final Header header = new Header(parameter, ensembleId, domainIds);
      for (String location : locations) {
        header.addLocation(location);
      }
      for (String ensemblemember : ensembles) {
        header.addEnsembleMember(ensemblemember);
      }
      netcdf.addHeader(header);
    }
    // Attributes are collected as id and name pairs in a set, so duplicate pairs collapse into
    // one.
    Set<Box<String, String>> attributeSet = new HashSet<>();
    for (int j = 0; j < simulationNetcdfComplexType.getNetcdfStorageAttributeCount(); j++) {
      AttributeComplexType attributeComplexType = simulationNetcdfComplexType.getNetcdfStorageAttribute(j);
      attributeSet.add(new Box<>(attributeComplexType.getId(), attributeComplexType.getName()));
    }
    netcdf.addAttributes(attributeSet);
    return netcdf;
  }

  /**
   * Derives each state from its zip file path and drops any that yields StateContent.NONE.
   */
  private static void addStateContents(
      final SimulationMetaData simulationMetaData,
      final String[] statesFilePaths) {
    for (String statesFilePath : statesFilePaths) {
      final StateContent stateContent = StateContent.createFromStateZipFilePath(statesFilePath);
      if (stateContent != StateContent.NONE)
        simulationMetaData.addStates(stateContent);
    }
  }

  /**
   * Builds states directly from the XML elements, converting state time as GMT. addStates drops
   * duplicates.
   */
  private static void addStateContents(
      final SimulationMetaData simulationMetaData,
      final ModuleStateComplexType[] moduleStateComplexTypes) {
    for (ModuleStateComplexType stateComplexType : moduleStateComplexTypes) {
      long stateTime = ArchiveCastorUtils.getDateTime(stateComplexType.getStateTime(), TimeZoneUtils.GMT);
      final StateContent stateContent = new StateContent(stateComplexType.getRelativeFilePath(), stateComplexType.getModuleInstanceId(), stateTime, stateComplexType.getEnsembleId());
      simulationMetaData.addStates(stateContent);
    }
  }
}
