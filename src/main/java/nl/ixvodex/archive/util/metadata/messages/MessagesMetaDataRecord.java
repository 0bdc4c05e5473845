/*
 * Describes one archived messages file as a search index record. It holds the area, the relative
 * paths of the metadata file and the message file, the covered period, the file size and two
 * creation times. Equality and hashing use only the two relative paths, while compareTo orders
 * records by the index record creation time, newest first; getRelativeUrls lists both paths.
 */
package nl.ixvodex.archive.util.metadata.messages;

import java.util.ArrayList;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;

public class MessagesMetaDataRecord implements MetaDataRecord {

  private String areaId;
  private String relativePathMetaDataFile;
  private String relativePathMessageFile;

  private long startTime;
  private long endTime;
  private long fileSize;
  private long elasticSearchRecordCreationTime;
  private long dataSetCreationTime;

  /**
   * Leaves the string fields null and the numeric fields at 0.
   */
  public MessagesMetaDataRecord() {
  }


  @Override public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof MessagesMetaDataRecord))
    {
      return false;
    }
    MessagesMetaDataRecord obj_meta_data_record = (MessagesMetaDataRecord) obj;
    // Identity is the pair of relative paths; area, times and sizes play no part.
    return this.relativePathMetaDataFile.equals(obj_meta_data_record.relativePathMetaDataFile)
           && this.relativePathMessageFile.equals(obj_meta_data_record.relativePathMessageFile);
  }

  @Override public int hashCode()
  {
    // Yields 31 * hash(metaDataPath) + hash(messagePath), with int overflow wrapping.
    int hash = 31;
    hash = hash * relativePathMetaDataFile.hashCode();
    hash = hash + relativePathMessageFile.hashCode();
    return hash;
  }

  public MessagesMetaDataRecord(
      String areaId,
      String relativePathMetaDataFile,
      String relativePathMessageFile,
      long startTime,
      long endTime,
      long fileSize,
      long elasticSearchRecordCreationTime,
      long dataSetCreationTime
  ) {
    this.areaId = areaId;
    this.relativePathMetaDataFile = relativePathMetaDataFile;
    this.relativePathMessageFile = relativePathMessageFile;
    this.startTime = startTime;
    this.endTime = endTime;
    this.fileSize = fileSize;
    this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    this.dataSetCreationTime = dataSetCreationTime;
  }

  public String getRelativePathMessageFile() {
    return relativePathMessageFile;
  }

  public long getDataSetCreationTime() {
    return dataSetCreationTime;
  }

  public String getAreaId() {
    return areaId;
  }

  public String getRelativePathMetaDataFile() {
    return relativePathMetaDataFile;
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
  public long getElasticSearchRecordCreationTime() {
    return elasticSearchRecordCreationTime;
  }

  /**
   * Sorts in descending order of elasticSearchRecordCreationTime: comparing a record with time 200
   * to one with 100 returns -1, so the newer record comes first. Equal times give 0 whatever the
   * paths, and a null argument returns -1.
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
    MessagesMetaDataRecord other_meta_data_record = (MessagesMetaDataRecord)o;
    if (other_meta_data_record.elasticSearchRecordCreationTime == elasticSearchRecordCreationTime)
    {
      return 0;
    }
    return other_meta_data_record.elasticSearchRecordCreationTime > elasticSearchRecordCreationTime ? 1 : -1;
  }

  @Override
  public ArrayList<String> getRelativeUrls() {
    // Always two entries, the metadata file first and the message file second.
    ArrayList<String> res = new ArrayList<>();
    res.add(relativePathMetaDataFile);
    res.add(relativePathMessageFile);
    return res;
  }
}
