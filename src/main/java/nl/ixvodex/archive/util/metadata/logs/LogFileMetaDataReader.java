/*
 * Parses a log metadata XML file back into a LogFileMetaData. The file is first checked against
 * the logFileMetaData.xsd schema, then unmarshalled with Castor. Its fields are then converted:
 * times are parsed in GMT, the level name becomes a log4j Level, and the relative file path is
 * resolved next to the metadata file.
 */
package nl.ixvodex.archive.util.metadata.logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.LogsMetaDataComplexType;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.Level;

public final class LogFileMetaDataReader {

  private LogFileMetaDataReader() {
    
  }

  public static LogFileMetaData readMetaData(File metaDataFile)
      throws IOException {

    // verify schema
    if (!ArchiveMetadataUtil.verifySchema(metaDataFile, "logFileMetaData.xsd")) {
      // A file that fails schema verification yields null rather than an exception, so callers
      // must check the result for null.
      return null;
    }

    LogsMetaDataComplexType c = ArchiveCastorUtils.unmarshal(
        new BufferedReader(new FileReader(metaDataFile)),
        metaDataFile.getPath(),
        LogsMetaDataComplexType.class
    );

    String areaId = c.getAreaId();

    Set<String> eventCodes = new HashSet<>();
    // Collects the event codes into a fresh set, so a code repeated in the file appears once.
    CollectionUtils.addAll(eventCodes, c.getEventCode());

    Level level = getLevel(c);
    long startTime = ArchiveCastorUtils.getDateTime(c.getStartTime(), TimeZoneUtils.GMT);
    long creationTime = ArchiveCastorUtils.getDateTime(c.getCreationTime(), TimeZoneUtils.GMT);
    long endTime = ArchiveCastorUtils.getDateTime(c.getEndTime(), TimeZoneUtils.GMT);
    // Resolves the stored name against the metadata file's directory, mirroring the writer, which
    // stores only the log file's name.
    File logFile = new File(metaDataFile.getParent(), c.getRelativeFilePath());

    return new LogFileMetaData(areaId, eventCodes, level, metaDataFile, logFile, startTime, endTime, creationTime);
  }

  /**
   * Returns null when the element is absent; Level.getLevel also returns null for a name that is
   * not a registered level, so an unknown level string becomes null rather than an error.
   */
  private static Level getLevel(LogsMetaDataComplexType c) {
    if (c.getLevel() == null) {
      return null;
    }

    return Level.getLevel(c.getLevel());
  }

}
