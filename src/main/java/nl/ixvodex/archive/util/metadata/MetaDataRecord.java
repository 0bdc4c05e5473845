/*
 * Adds file size and relative locations to a comparable, time-stamped index record.
 */
package nl.ixvodex.archive.util.metadata;

import java.util.ArrayList;

public interface MetaDataRecord extends Comparable, ElasticSearchRecord {

  public long getFileSize();

  //for netcdf storage file: relative path to netcdf file and for other data types // path to metadata file
  public ArrayList<String> getRelativeUrls();

}
