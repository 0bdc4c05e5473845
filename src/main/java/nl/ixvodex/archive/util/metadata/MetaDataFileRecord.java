/*
 * Holds an index record that points to one metadata file by relative path, with the record's
 * creation time.
 */
package nl.ixvodex.archive.util.metadata;

public class MetaDataFileRecord implements ElasticSearchRecord {
  private String relativePathMetaDataFile = null;
  private long elasticSearchRecordCreationTime = Long.MAX_VALUE;

  /**
   * Leaves the path null and the creation time at Long.MAX_VALUE.
   */
  public MetaDataFileRecord() {
  }

  public MetaDataFileRecord(String relativePathMetaDataFile, long elasticSearchRecordCreationTime) {
    this.relativePathMetaDataFile = relativePathMetaDataFile;
    this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
  }

  public String getRelativePathMetaDataFile() {
    return relativePathMetaDataFile;
  }

  @Override
  public long getElasticSearchRecordCreationTime() {
    return this.elasticSearchRecordCreationTime;
  }
}
