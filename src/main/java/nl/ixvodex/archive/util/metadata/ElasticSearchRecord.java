/*
 * Gives every indexed record a creation time as a long value.
 */
package nl.ixvodex.archive.util.metadata;

public interface ElasticSearchRecord {

  long getElasticSearchRecordCreationTime();
}
