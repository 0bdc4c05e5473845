/*
 * Describes one parsed metadata file: its data-set creation time, whether a file name and period
 * belong to it, and which archive events it covers.
 */
package nl.ixvodex.archive.util.metadata;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.util.Period;

import org.tmatesoft.svn.core.SVNDirEntry;

public interface MetaData {

  public boolean isPartOf(String fileName, final Period period);

  public boolean containsDataSetOfEvent(final ArchiveEventType eventType);
  
  public long getDataSetCreationTime();

  public File getMetaDataFile();

  // Catalogue-record members used by the harvester; the defaults give a minimal record.
  public default long getCreationTime() {
    return getDataSetCreationTime();
  }

  public default SVNDirEntry getSvnDirEntry() {
    return null;
  }

  public default String[] getKeyWords(int identificationIndex) {
    return new String[0];
  }

  public default Period getTemporalExtent(int identificationIndex) {
    return null;
  }

  public default String getTitle(int identificationIndex) {
    return getMetaDataFile().getParentFile().getName();
  }

  public default int getIdentificationInfoCount() {
    return 1;
  }

  public default int getDistributionInfoCount() {
    return 1;
  }

  public default String getResourceDescription(int distributionInfoIndex) {
    return null;
  }

  public default String getUrl(int distributionInfoIndex) {
    return null;
  }
}
