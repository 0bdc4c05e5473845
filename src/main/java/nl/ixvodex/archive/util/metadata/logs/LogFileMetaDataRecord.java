/*
 * Describes one archived log file as a search index record. It holds the area, level, event codes,
 * the relative paths of the metadata file and the log file, the covered period, the file size and
 * two creation times. Records are ordered by the index record creation time, newest first. Two
 * records are equal when both relative paths match, so those paths act as the record's identity in
 * hash-based collections.
 */
package nl.ixvodex.archive.util.metadata.logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class LogFileMetaDataRecord implements MetaDataRecord {

  private String areaId = null;
  private String level = null ;
  private Set<String> eventCodes = new HashSet<>();
  private String relativePathMetaDataFile = null;
  private String relativePathLogFile = null;

  /**
   * Long.MIN_VALUE marks a time that was never set, which is the state the no-argument constructor
   * leaves.
   */
  private long startTime = Long.MIN_VALUE;
  private long endTime = Long.MIN_VALUE;
  private long fileSize = 0;
  private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
  private long dataSetCreationTime = Long.MIN_VALUE;

  public LogFileMetaDataRecord() {}

  public LogFileMetaDataRecord(
      String areaId,
      String level,
      Set<String> eventCodes,
      String relativePathMetaDataFile,
      String relativePathLogFile,
      long startTime,
      long endTime,
      long fileSize,
      long elasticSearchRecordCreationTime,
      long dataSetCreationTime
  ) {
    this.areaId = areaId;
    this.level = level;
    // Copies the set; the getter hands out only an unmodifiable view of this copy.
    this.eventCodes = new HashSet<>(eventCodes);
    this.relativePathMetaDataFile = relativePathMetaDataFile;
    this.relativePathLogFile = relativePathLogFile;
    this.startTime = startTime;
    this.endTime = endTime;
    this.fileSize = fileSize;
    this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    this.dataSetCreationTime = dataSetCreationTime;
  }

  public String getAreaId() {
    return areaId;
  }

  public String getLevel() {
    return level;
  }

  public Set<String> getEventCodes() {
    return Collections.unmodifiableSet(eventCodes);
  }

  public String getRelativePathMetaDataFile() {
    return relativePathMetaDataFile;
  }

  public String getRelativePathLogFile() {
    return relativePathLogFile;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  @Override
  public long getFileSize() {
    return fileSize;
  }

  @Override
  public ArrayList<String> getRelativeUrls() {
    // Always two entries, the metadata file first and the log file second.
    ArrayList<String> res = new ArrayList<>();
    res.add(relativePathMetaDataFile);
    res.add(relativePathLogFile);
    return res;
  }

  @Override public long getElasticSearchRecordCreationTime() {
    return elasticSearchRecordCreationTime;
  }

  public long getDataSetCreationTime() {
    return dataSetCreationTime;
  }

  /**
   * Sorts by elasticSearchRecordCreationTime in descending order: comparing a record with time 200
   * to one with 100 returns -1, so the newer record comes first. Equal times give 0 even when the
   * paths differ, so this ordering does not agree with equals. A null argument returns -1, and an
   * argument of another type throws ClassCastException.
   */
  @Override public int compareTo(Object o)
  {
    if (this == o)
    {
      return 0;
    }
    if (o == null)
    {
      return -1;
    }
    LogFileMetaDataRecord other_meta_data_record = (LogFileMetaDataRecord) o;
    if (other_meta_data_record.elasticSearchRecordCreationTime == elasticSearchRecordCreationTime)
    {
      return 0;
    }
    return other_meta_data_record.elasticSearchRecordCreationTime > elasticSearchRecordCreationTime ? 1 : -1;

  }

  @Override public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof LogFileMetaDataRecord))
    {
      return false;
    }
    LogFileMetaDataRecord obj_meta_data_record = (LogFileMetaDataRecord) obj;
    // Identity is the pair of relative paths only; area, level, times and sizes are ignored.
    return this.relativePathMetaDataFile.equals(obj_meta_data_record.relativePathMetaDataFile)
           && this.relativePathLogFile.equals(obj_meta_data_record.relativePathLogFile);
  }

  @Override public int hashCode()
  {
    // Computes 31 * hash(metaDataPath) + hash(logPath) with wrapping int arithmetic, from the same
    // two fields that equals compares.
    int hash = 31;
    hash = hash * relativePathMetaDataFile.hashCode();
    hash += relativePathLogFile.hashCode();
    return hash;
  }
}
