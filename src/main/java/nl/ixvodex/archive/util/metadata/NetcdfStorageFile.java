/*
 * Pairs a NetCDF file name with two string lists, keys and values.
 */
package nl.ixvodex.archive.util.metadata;

import java.util.Collections;
import java.util.List;

public class NetcdfStorageFile {
  private String netcdfFile = null;
  private List<String> keys = null;
  private List<String> values = null;

  public NetcdfStorageFile() {
  }

  public NetcdfStorageFile(String netcdfFile, List<String> keys, List<String> values) {
    this.netcdfFile = netcdfFile;
    this.keys = keys;
    this.values = values;
  }

  public String getNetcdfFile() {
    return netcdfFile;
  }

  /**
   * Returns a read-only view of the stored list, not a copy. After the no-arg constructor the list
   * is null and this throws NullPointerException.
   */
  public List<String> getKeys() {
    return Collections.unmodifiableList(keys);
  }

  public List<String> getValues() {
    return Collections.unmodifiableList(values);
  }
}
