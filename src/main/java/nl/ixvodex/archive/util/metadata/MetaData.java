/*
 * Describes one parsed metadata file: its data-set creation time, whether a file name and period
 * belong to it, and which archive events it covers.
 */
package nl.ixvodex.archive.util.metadata;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;

import org.tmatesoft.svn.core.SVNDirEntry;

public interface MetaData {

  public boolean isPartOf(String areaId, final Period period);

  public boolean containsDataSetOfEvent(final ArchiveEventType eventType);
  
  public long getDataSetCreationTime();

  public File getMetaDataFile();

  // Catalogue-record members used by the harvester. The defaults build the record of every kind
  // from the per-kind members getDataSetType, getAreaIds, getDataSetPeriod, getContentKeyWords and getDataFiles,
  // which take the netcdf files of a NetcdfMetaData by default.

  /** @return the type keyword of the data set (a GeoNetworkMetaDataWrapper.MetaDataTypes name) */
  public default String getDataSetType() {
    return null;
  }

  public default Set<String> getAreaIds() {
    return this instanceof NetcdfMetaData ? ((NetcdfMetaData) this).getNetcdfAreaIds() : Collections.emptySet();
  }

  /** @return the period of the data: that of the netcdf files, else the creation time; null when unknown */
  public default Period getDataSetPeriod() {
    Period period = this instanceof NetcdfMetaData ? ((NetcdfMetaData) this).getNetcdfPeriod() : null;
    if (period != null) return period;
    return getCreationTime() == Long.MIN_VALUE ? null : new Period(getCreationTime(), getCreationTime());
  }

  /** @return keywords on the content, e.g. header=PARAMETER;LOCATION, thresholdCrossing=ID, forecastTime=... */
  public default List<String> getContentKeyWords() {
    return this instanceof NetcdfMetaData ? ((NetcdfMetaData) this).getNetcdfKeyWords() : new ArrayList<>();
  }

  /** @return the data files: path relative to the folder of the metadata file and resource type (ResourceType name) */
  public default List<Box<String, String>> getDataFiles() {
    return this instanceof NetcdfMetaData ? ((NetcdfMetaData) this).getNetcdfFiles() : new ArrayList<>();
  }

  /** @return the file as data file of this metadata file */
  public default Box<String, String> getDataFile(File file, ResourceType type) {
    return new Box<>(ArchiveUtil.getRelativeFile(file, getMetaDataFile().getParentFile()).getPath().replace('\\', '/'), type.toString());
  }

  public default long getCreationTime() {
    return getDataSetCreationTime();
  }

  public default SVNDirEntry getSvnDirEntry() {
    return null;
  }

  public default String[] getKeyWords(int identificationIndex) {
    List<String> keyWords = new ArrayList<>();
    if (getDataSetType() != null) keyWords.add(KeyWords.TYPE + '=' + getDataSetType());
    for (String areaId : getAreaIds()) keyWords.add(KeyWords.AREA + '=' + areaId);
    if (this instanceof SourceIdProvider) {
      for (String sourceId : ((SourceIdProvider) this).getSourceIds()) keyWords.add(KeyWords.SOURCE + '=' + sourceId);
    }
    keyWords.addAll(getContentKeyWords());
    if (getCreationTime() != Long.MIN_VALUE) keyWords.add(dateTimeKeyWord(KeyWords.CREATIONTIME, getCreationTime()));
    return keyWords.toArray(new String[0]);
  }

  /** @return name=time in the pattern KeyWords.KEYWORD_DATE_TIME_PATTERN, GMT */
  public static String dateTimeKeyWord(String name, long time) {
    SimpleDateFormat format = new SimpleDateFormat(KeyWords.KEYWORD_DATE_TIME_PATTERN);
    format.setTimeZone(TimeZoneUtils.GMT);
    return name + '=' + format.format(new Date(time));
  }

  public default Period getTemporalExtent(int identificationIndex) {
    return getDataSetPeriod();
  }

  public default String getTitle(int identificationIndex) {
    if (getDataSetType() == null) return getMetaDataFile().getParentFile().getName();
    return getDataSetType() + ' ' + String.join(",", getAreaIds());
  }

  public default int getIdentificationInfoCount() {
    return 1;
  }

  public default int getDistributionInfoCount() {
    return getDataFiles().size() + 1;
  }

  /** Index 0 is the metadata file itself. */
  public default String getResourceDescription(int distributionInfoIndex) {
    return distributionInfoIndex == 0 ? ResourceType.metadata.toString() : getDataFiles().get(distributionInfoIndex - 1).getObject1();
  }

  public default String getUrl(int distributionInfoIndex) {
    return getDataFiles().get(distributionInfoIndex - 1).getObject0();
  }
}
