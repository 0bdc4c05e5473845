/*
 * Describes one NetCDF variable as an immutable AutoValue value: its attributes, Variable, period,
 * scale, offset, missing value, forecast time and optional ids. Callers start from getBuilder, set
 * the properties, and call build; the record constructors then read from the result.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;

import ucar.nc2.Variable;

@AutoValue
public abstract class NetcdfStorageVariableMetaData
{
  /**
   * Gives access to the generated builder; getBuilder uses it to create new builders.
   */
  public static final Clasz.AutoValue<NetcdfStorageVariableMetaData,Builder> clasz =
      Clasz.get( NetcdfStorageVariableMetaData.class,Builder.class );

  //get meta info for NetcdfStorageMetaData
  public abstract ArrayList<NetcdfStorageAttribute> getAttributeRecords();
  public abstract Variable getVariable();
  public abstract Period getPeriod();

  //get meta info for NetcdfStorageForecastMetaDataRecord

  @Nullable public abstract String getAreaId();
  @Nullable public abstract String getTaskRunId();
  @Nullable public abstract String getSourceId();
  @Nullable public abstract String getTimeStepId();
  @Nullable public abstract List<String> getQualifierIds();
  
  public abstract float getScaleFactor();
  public abstract float getOffSet();
  public abstract long getExternalForecastTime();


  /**
   * May be NaN; record constructors turn a NaN into Float.MAX_VALUE.
   */
  public abstract float getMissingValue();
  public static Builder getBuilder() {
    // Presets two properties, so a caller that sets no forecast time gets Long.MIN_VALUE and one
    // that sets no qualifiers gets an empty list.
    return clasz.newBuilder()
        .setExternalForecastTime(Long.MIN_VALUE)
        .setQualifierIds(Collections.emptyList());
  }

  @AutoValue.Builder
  public static abstract class Builder
  {
    /**
     * AutoValue throws IllegalStateException when any required property has not been set.
     */
    public abstract NetcdfStorageVariableMetaData build();

    public abstract Builder setAttributeRecords(ArrayList<NetcdfStorageAttribute> attributeRecords);
    public abstract Builder setVariable(Variable variable);

    public abstract Builder setTaskRunId(String taskRunId);

    public abstract Builder setAreaId(String areaId);
    
    public abstract Builder setPeriod(Period period);
     
    public abstract Builder setMissingValue(float missingValue);
    public abstract Builder setSourceId(String sourceId);

    public abstract Builder setTimeStepId(String timeStepId);
    public abstract Builder setQualifierIds(List<String> qualifierIds);

    public abstract Builder setScaleFactor(float scaleFactor);
    public abstract Builder setOffSet(float offSet);
    public abstract Builder setExternalForecastTime(long externalForecastTime);
  }
}
