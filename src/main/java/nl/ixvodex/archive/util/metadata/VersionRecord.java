/*
 * Holds a version string as an index record, together with the time the record was created.
 */
package nl.ixvodex.archive.util.metadata;

public class VersionRecord implements ElasticSearchRecord {
  private long elasticSearchRecordCreationTime = Long.MAX_VALUE;
  private String version = null;

  @Override
  public final long getElasticSearchRecordCreationTime() {
    return this.elasticSearchRecordCreationTime;
  }

  public VersionRecord() {
  }

  /**
   * Stamps the creation time from the current clock. The no-arg constructor instead leaves
   * Long.MAX_VALUE and a null version.
   */
  public VersionRecord(String version) {
    this.elasticSearchRecordCreationTime = System.currentTimeMillis();
    this.version = version;
  }

  public final String getVersion() {
    return version;
  }


}
