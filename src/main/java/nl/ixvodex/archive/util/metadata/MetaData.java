/*
 * Describes one parsed metadata file: its data-set creation time, whether a file name and period
 * belong to it, and which archive events it covers.
 */
package nl.ixvodex.archive.util.metadata;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.util.Period;

public interface MetaData {

  public boolean isPartOf(String fileName, final Period period);

  public boolean containsDataSetOfEvent(final ArchiveEventType eventType);
  
  public long getDataSetCreationTime();

  public File getMetaDataFile();
}
