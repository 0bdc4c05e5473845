/*
 * Chooses a metadata reader from the name of the schema a metadata file declares and returns the
 * parsed result as a MetaData. Each supported schema name maps to one static read method on a
 * reader class. Any IOException those readers throw passes straight to the caller.
 */
package nl.ixvodex.archive.util.metadata;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.metadata.config.ConfigMetaDataReader;
import nl.ixvodex.archive.util.metadata.editedMetaData.EditedMetaDataReader;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataReader;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaDataReader;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaDataReader;
import nl.ixvodex.archive.util.metadata.observed.MetaDataReader;
import nl.ixvodex.archive.util.metadata.product.ProductMetaDataReader;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataReader;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaDataReader;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaDataReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArchiveMetaDataReader {

  private static final Logger log = LogManager.getLogger();

  private ArchiveMetaDataReader() {
  }

  /**
   * Matching is exact and case-sensitive on the bare schema file name, so a path or different
   * capitalisation counts as unsupported. A null schemaName throws NullPointerException from the
   * String switch. For an unknown schema the method logs at info level and returns null instead of
   * throwing, so every caller must check for null before using the result.
   */
  public static MetaData readMetaData(File metaDataFile, String schemaName) throws IOException {
    switch(schemaName) {
      case "editedDataMetaData.xsd":
        return EditedMetaDataReader.read(metaDataFile);
      case "configMetaData.xsd":
        return ConfigMetaDataReader.readMetaData(metaDataFile);
      // netcdfMetaData.xsd is read by the reader in the observed package.
      case "netcdfMetaData.xsd":
        return MetaDataReader.readMetaData(metaDataFile);
      case "messagesMetaData.xsd":
        return MessagesMetaDataReader.readMetaData(metaDataFile);
      case "ratingCurvesMetaData.xsd": {
        return RatingCurvesMetaDataReader.readMetaData(metaDataFile);
      }
      case "simulationMetaData.xsd": {
        return SimulationMetaDataReader.readMetaData(metaDataFile);
      }
      case "externalForecastMetaData.xsd": {
        return ExternalForecastMetaDataReader.readMetaData(metaDataFile);
      }
      case "snapShotMetaData.xsd": {
        return SnapShotMetaDataReader.readMetaData(metaDataFile);
      }
      case "productsMetaData.xsd": {
        return ProductMetaDataReader.readMetaData(metaDataFile);
      }
      case "logFileMetaData.xsd": {
        return LogFileMetaDataReader.readMetaData(metaDataFile);
      }
    }
    log.info("Schema: " + schemaName + " is not supported yet by this tool");
    return null;
  }

}
