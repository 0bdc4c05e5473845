/*
 * Immutable value class that bundles a NetCDF Variable with its Period and attribute list,
 * optional area, task run, source, time step and qualifier ids, float scaleFactor, offSet and
 * missingValue, and a long externalForecastTime. The nested Builder collects properties one setter
 * at a time. Its build() verifies that every non-nullable property was supplied and only then
 * calls the private constructor, so every instance has non-null attributeRecords, variable and
 * period. equals and hashCode cover all twelve fields in the same order, null-safe for the five
 * optional ones and bit-exact for the floats.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import nl.ixvodex.util.Period;

import ucar.nc2.Variable;

final class AutoValue_NetcdfStorageVariableMetaData extends NetcdfStorageVariableMetaData {

  /**
   * Non-null in every instance, as are variable and period: the builder rejects null at the setter
   * and an unset value in build(), which lets equals and hashCode dereference these three without
   * checks.
   */
  private final ArrayList<NetcdfStorageAttribute> attributeRecords;

  private final Variable variable;

  private final Period period;

  /**
   * Nullable, like taskRunId, sourceId, timeStepId and qualifierIds; build() does not require them
   * and equals treats two nulls as equal.
   */
  private final String areaId;

  private final String taskRunId;

  private final String sourceId;

  private final String timeStepId;

  private final List<String> qualifierIds;

  private final float scaleFactor;

  private final float offSet;

  private final long externalForecastTime;

  private final float missingValue;

  /**
   * Private so instances come only from Builder.build(); the float and long parameters receive the
   * builder's boxed values unboxed, which build() has already checked for null.
   */
  private AutoValue_NetcdfStorageVariableMetaData(
      ArrayList<NetcdfStorageAttribute> attributeRecords,
      Variable variable,
      Period period,
      @Nullable String areaId,
      @Nullable String taskRunId,
      @Nullable String sourceId,
      @Nullable String timeStepId,
      @Nullable List<String> qualifierIds,
      float scaleFactor,
      float offSet,
      long externalForecastTime,
      float missingValue) {
    this.attributeRecords = attributeRecords;
    this.variable = variable;
    this.period = period;
    this.areaId = areaId;
    this.taskRunId = taskRunId;
    this.sourceId = sourceId;
    this.timeStepId = timeStepId;
    this.qualifierIds = qualifierIds;
    this.scaleFactor = scaleFactor;
    this.offSet = offSet;
    this.externalForecastTime = externalForecastTime;
    this.missingValue = missingValue;
  }

  @Override
  public ArrayList<NetcdfStorageAttribute> getAttributeRecords() {
    return attributeRecords;
  }

  @Override
  public Variable getVariable() {
    return variable;
  }

  @Override
  public Period getPeriod() {
    return period;
  }

  @Nullable
  @Override
  public String getAreaId() {
    return areaId;
  }

  @Nullable
  @Override
  public String getTaskRunId() {
    return taskRunId;
  }

  @Nullable
  @Override
  public String getSourceId() {
    return sourceId;
  }

  @Nullable
  @Override
  public String getTimeStepId() {
    return timeStepId;
  }

  @Nullable
  @Override
  public List<String> getQualifierIds() {
    return qualifierIds;
  }

  @Override
  public float getScaleFactor() {
    return scaleFactor;
  }

  @Override
  public float getOffSet() {
    return offSet;
  }

  @Override
  public long getExternalForecastTime() {
    return externalForecastTime;
  }

  @Override
  public float getMissingValue() {
    return missingValue;
  }

  @Override
  public String toString() {
    return "NetcdfStorageVariableMetaData{"
        + "attributeRecords=" + attributeRecords + ", "
        + "variable=" + variable + ", "
        + "period=" + period + ", "
        + "areaId=" + areaId + ", "
        + "taskRunId=" + taskRunId + ", "
        + "sourceId=" + sourceId + ", "
        + "timeStepId=" + timeStepId + ", "
        + "qualifierIds=" + qualifierIds + ", "
        + "scaleFactor=" + scaleFactor + ", "
        + "offSet=" + offSet + ", "
        + "externalForecastTime=" + externalForecastTime + ", "
        + "missingValue=" + missingValue
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the getters of any NetcdfStorageVariableMetaData, so an instance can equal
    // another implementation of the abstract type with the same values.
    if (o instanceof NetcdfStorageVariableMetaData) {
      NetcdfStorageVariableMetaData that = (NetcdfStorageVariableMetaData) o;
      // Floats compare by Float.floatToIntBits rather than ==, so two NaN missing values count as
      // equal while 0.0f and -0.0f do not; e.g. missingValue NaN on both sides passes, where NaN
      // == NaN would be false.
      return this.attributeRecords.equals(that.getAttributeRecords())
           && this.variable.equals(that.getVariable())
           && this.period.equals(that.getPeriod())
           && (this.areaId == null ? that.getAreaId() == null : this.areaId.equals(that.getAreaId()))
           && (this.taskRunId == null ? that.getTaskRunId() == null : this.taskRunId.equals(that.getTaskRunId()))
           && (this.sourceId == null ? that.getSourceId() == null : this.sourceId.equals(that.getSourceId()))
           && (this.timeStepId == null ? that.getTimeStepId() == null : this.timeStepId.equals(that.getTimeStepId()))
           && (this.qualifierIds == null ? that.getQualifierIds() == null : this.qualifierIds.equals(that.getQualifierIds()))
           && Float.floatToIntBits(this.scaleFactor) == Float.floatToIntBits(that.getScaleFactor())
           && Float.floatToIntBits(this.offSet) == Float.floatToIntBits(that.getOffSet())
           && this.externalForecastTime == that.getExternalForecastTime()
           && Float.floatToIntBits(this.missingValue) == Float.floatToIntBits(that.getMissingValue());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and for each field multiplies by 1000003 then XORs in that field's hash, so the
    // result depends on field order. Null optional fields contribute 0 and floats contribute their
    // bit patterns, matching what equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= attributeRecords.hashCode();
    h$ *= 1000003;
    h$ ^= variable.hashCode();
    h$ *= 1000003;
    h$ ^= period.hashCode();
    h$ *= 1000003;
    h$ ^= (areaId == null) ? 0 : areaId.hashCode();
    h$ *= 1000003;
    h$ ^= (taskRunId == null) ? 0 : taskRunId.hashCode();
    h$ *= 1000003;
    h$ ^= (sourceId == null) ? 0 : sourceId.hashCode();
    h$ *= 1000003;
    h$ ^= (timeStepId == null) ? 0 : timeStepId.hashCode();
    h$ *= 1000003;
    h$ ^= (qualifierIds == null) ? 0 : qualifierIds.hashCode();
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(scaleFactor);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(offSet);
    h$ *= 1000003;
    // Folds the 64-bit long into 32 bits by XORing its high half into its low half, the same
    // formula as Long.hashCode; e.g. 0x100000001L gives 1 ^ 1 = 0.
    h$ ^= (int) ((externalForecastTime >>> 32) ^ externalForecastTime);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(missingValue);
    return h$;
  }

  static final class Builder extends NetcdfStorageVariableMetaData.Builder {
    private ArrayList<NetcdfStorageAttribute> attributeRecords;
    private Variable variable;
    private Period period;
    private String areaId;
    private String taskRunId;
    private String sourceId;
    private String timeStepId;
    private List<String> qualifierIds;
    /**
     * Boxed types let build() distinguish a property never set (null) from an explicit 0 or 0.0f;
     * they are unboxed in the constructor call.
     */
    private Float scaleFactor;
    private Float offSet;
    private Long externalForecastTime;
    private Float missingValue;
    Builder() {
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setAttributeRecords(ArrayList<NetcdfStorageAttribute> attributeRecords) {
      // Checked at the setter so a null is reported with the property name right away; the
      // optional setters below accept null and just store it.
      if (attributeRecords == null) {
        throw new NullPointerException("Null attributeRecords");
      }
      this.attributeRecords = attributeRecords;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setVariable(Variable variable) {
      if (variable == null) {
        throw new NullPointerException("Null variable");
      }
      this.variable = variable;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setPeriod(Period period) {
      if (period == null) {
        throw new NullPointerException("Null period");
      }
      this.period = period;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setAreaId(String areaId) {
      this.areaId = areaId;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setTaskRunId(String taskRunId) {
      this.taskRunId = taskRunId;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setSourceId(String sourceId) {
      this.sourceId = sourceId;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setTimeStepId(String timeStepId) {
      this.timeStepId = timeStepId;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setQualifierIds(List<String> qualifierIds) {
      this.qualifierIds = qualifierIds;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setScaleFactor(float scaleFactor) {
      this.scaleFactor = scaleFactor;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setOffSet(float offSet) {
      this.offSet = offSet;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setExternalForecastTime(long externalForecastTime) {
      this.externalForecastTime = externalForecastTime;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData.Builder setMissingValue(float missingValue) {
      this.missingValue = missingValue;
      return this;
    }
    @Override
    public NetcdfStorageVariableMetaData build() {
      // Appends the name of each missing required property in field order; e.g. with only variable
      // and period set the message is "Missing required properties: attributeRecords scaleFactor
      // offSet externalForecastTime missingValue". The five nullable ids are never checked.
      String missing = "";
      if (attributeRecords == null) {
        missing += " attributeRecords";
      }
      if (variable == null) {
        missing += " variable";
      }
      if (period == null) {
        missing += " period";
      }
      if (scaleFactor == null) {
        missing += " scaleFactor";
      }
      if (offSet == null) {
        missing += " offSet";
      }
      if (externalForecastTime == null) {
        missing += " externalForecastTime";
      }
      if (missingValue == null) {
        missing += " missingValue";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_NetcdfStorageVariableMetaData(
          this.attributeRecords,
          this.variable,
          this.period,
          this.areaId,
          this.taskRunId,
          this.sourceId,
          this.timeStepId,
          this.qualifierIds,
          this.scaleFactor,
          this.offSet,
          this.externalForecastTime,
          this.missingValue);
    }
  }

}
