/*
 * Describes one stored NetCDF variable for indexing: its time span, times and step, locations,
 * ensemble members, scale factor and offset, missing value and storage attributes. These come on
 * top of the file size and paths from MetaDataRecord.
 */
package nl.ixvodex.archive.util.metadata;

import java.util.List;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;

public interface NetcdfStorageMetaDataRecord extends MetaDataRecord {

  /**
   * This is the only mutator, so the size weight can be set after the record is built.
   */
  void setFileSizeWeight(float fileWeight);

  public float getFileSizeWeight();

  public List<String> getLocationIds();

  public float getScaleFactor();

  public long getStartTime();

  public long getEndTime();

  public float getOffSet();

  public String getExternalStorageId();

  public String getRelativePathNetcdfFile();

  public List<NetcdfStorageAttribute> getAttributes();

  public List<Long> getTimes();

  long getTimeStep();

  public int getValueType();

  public String getModuleInstanceId();

  public List<String> getEnsembleMembers();

  public String getParameterId();

  public String getEnsembleId();

  public String getVariableName();

  float getMissingValue();
}
