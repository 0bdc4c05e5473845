/*
 * Immutable value form of NetcdfStorageServerConfig with ten properties. Seven name which NetCDF
 * attributes hold the module instance, time step, ensemble, area, source, grid and qualifier ids;
 * the others are an id-to-name attribute map, a storage type and an optional forecast date-time
 * pattern. Instances come only from the nested Builder, whose build checks that the three required
 * properties are set before calling the private constructor. Equality and hashing cover all ten
 * properties and handle the seven nullable ones null-safely, and equals accepts any
 * NetcdfStorageServerConfig by comparing through its getters.
 */
package nl.ixvodex.archive.config;

import java.util.Map;

import javax.annotation.Nullable;

final class AutoValue_NetcdfStorageServerConfig extends NetcdfStorageServerConfig {

  /**
   * Required, like attributes and netcdfStorageType: build rejects a null value, so equals and
   * hashCode use these three without null checks.
   */
  private final String attributeForModuleInstanceId;

  private final String attributeForTimeStep;

  private final String attributeForEnsembleId;

  private final String attributeForAreaId;

  private final String attributeForSourceId;

  private final String attributeForGridId;

  private final String attributeForQualifiers;

  /**
   * Stored as passed to the builder, not copied, so getAttributes returns that same map, and
   * changing it changes this value and its hash.
   */
  private final Map<String, String> attributes;

  private final String netcdfStorageType;

  private final String forecastDateTimePattern;

  /**
   * Private, so that every instance goes through Builder.build and its required-property checks.
   */
  private AutoValue_NetcdfStorageServerConfig(
      String attributeForModuleInstanceId,
      @Nullable String attributeForTimeStep,
      @Nullable String attributeForEnsembleId,
      @Nullable String attributeForAreaId,
      @Nullable String attributeForSourceId,
      @Nullable String attributeForGridId,
      @Nullable String attributeForQualifiers,
      Map<String, String> attributes,
      String netcdfStorageType,
      @Nullable String forecastDateTimePattern) {
    this.attributeForModuleInstanceId = attributeForModuleInstanceId;
    this.attributeForTimeStep = attributeForTimeStep;
    this.attributeForEnsembleId = attributeForEnsembleId;
    this.attributeForAreaId = attributeForAreaId;
    this.attributeForSourceId = attributeForSourceId;
    this.attributeForGridId = attributeForGridId;
    this.attributeForQualifiers = attributeForQualifiers;
    this.attributes = attributes;
    this.netcdfStorageType = netcdfStorageType;
    this.forecastDateTimePattern = forecastDateTimePattern;
  }

  @Override
  public String getAttributeForModuleInstanceId() {
    return attributeForModuleInstanceId;
  }

  @Nullable
  @Override
  public String getAttributeForTimeStep() {
    return attributeForTimeStep;
  }

  @Nullable
  @Override
  public String getAttributeForEnsembleId() {
    return attributeForEnsembleId;
  }

  @Nullable
  @Override
  public String getAttributeForAreaId() {
    return attributeForAreaId;
  }

  @Nullable
  @Override
  public String getAttributeForSourceId() {
    return attributeForSourceId;
  }

  @Nullable
  @Override
  public String getAttributeForGridId() {
    return attributeForGridId;
  }

  @Nullable
  @Override
  public String getAttributeForQualifiers() {
    return attributeForQualifiers;
  }

  @Override
  public Map<String, String> getAttributes() {
    return attributes;
  }

  @Override
  public String getNetcdfStorageType() {
    return netcdfStorageType;
  }

  @Nullable
  @Override
  public String getForecastDateTimePattern() {
    return forecastDateTimePattern;
  }

  /**
   * Lists all ten properties in declaration order; unset nullable ones print as null.
   */
  @Override
  public String toString() {
    return "NetcdfStorageServerConfig{"
         + "attributeForModuleInstanceId=" + attributeForModuleInstanceId + ", "
         + "attributeForTimeStep=" + attributeForTimeStep + ", "
         + "attributeForEnsembleId=" + attributeForEnsembleId + ", "
         + "attributeForAreaId=" + attributeForAreaId + ", "
         + "attributeForSourceId=" + attributeForSourceId + ", "
         + "attributeForGridId=" + attributeForGridId + ", "
         + "attributeForQualifiers=" + attributeForQualifiers + ", "
         + "attributes=" + attributes + ", "
         + "netcdfStorageType=" + netcdfStorageType + ", "
         + "forecastDateTimePattern=" + forecastDateTimePattern
        + "}";
  }

  /**
   * Compares against the abstract type, so a different NetcdfStorageServerConfig implementation
   * with the same getter values counts as equal. A nullable property matches only when both sides
   * are null or both are equal, and the attribute maps compare by their entries.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NetcdfStorageServerConfig) {
      NetcdfStorageServerConfig that = (NetcdfStorageServerConfig) o;
      return this.attributeForModuleInstanceId.equals(that.getAttributeForModuleInstanceId())
           && (this.attributeForTimeStep == null ? that.getAttributeForTimeStep() == null : this.attributeForTimeStep.equals(that.getAttributeForTimeStep()))
           && (this.attributeForEnsembleId == null ? that.getAttributeForEnsembleId() == null : this.attributeForEnsembleId.equals(that.getAttributeForEnsembleId()))
           && (this.attributeForAreaId == null ? that.getAttributeForAreaId() == null : this.attributeForAreaId.equals(that.getAttributeForAreaId()))
           && (this.attributeForSourceId == null ? that.getAttributeForSourceId() == null : this.attributeForSourceId.equals(that.getAttributeForSourceId()))
           && (this.attributeForGridId == null ? that.getAttributeForGridId() == null : this.attributeForGridId.equals(that.getAttributeForGridId()))
           && (this.attributeForQualifiers == null ? that.getAttributeForQualifiers() == null : this.attributeForQualifiers.equals(that.getAttributeForQualifiers()))
           && this.attributes.equals(that.getAttributes())
           && this.netcdfStorageType.equals(that.getNetcdfStorageType())
           && (this.forecastDateTimePattern == null ? that.getForecastDateTimePattern() == null : this.forecastDateTimePattern.equals(that.getForecastDateTimePattern()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
   * that property's hash, using 0 for null; e.g. the first step gives 1000003 XOR the
   * module-instance attribute's hash. Because each step multiplies everything before it, swapping
   * the values of two properties changes the result.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= attributeForModuleInstanceId.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForTimeStep == null) ? 0 : attributeForTimeStep.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForEnsembleId == null) ? 0 : attributeForEnsembleId.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForAreaId == null) ? 0 : attributeForAreaId.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForSourceId == null) ? 0 : attributeForSourceId.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForGridId == null) ? 0 : attributeForGridId.hashCode();
    h$ *= 1000003;
    h$ ^= (attributeForQualifiers == null) ? 0 : attributeForQualifiers.hashCode();
    h$ *= 1000003;
    // A map's hash is the sum of its entries' hashes, so two maps with the same entries in a
    // different insertion order hash the same.
    h$ ^= attributes.hashCode();
    h$ *= 1000003;
    h$ ^= netcdfStorageType.hashCode();
    h$ *= 1000003;
    h$ ^= (forecastDateTimePattern == null) ? 0 : forecastDateTimePattern.hashCode();
    return h$;
  }

  /**
   * Mutable collector of property values. Setters return the builder for chaining and may be
   * called in any order and more than once, with the last value winning.
   */
  static final class Builder extends NetcdfStorageServerConfig.Builder {
    private String attributeForModuleInstanceId;
    private String attributeForTimeStep;
    private String attributeForEnsembleId;
    private String attributeForAreaId;
    private String attributeForSourceId;
    private String attributeForGridId;
    private String attributeForQualifiers;
    private Map<String, String> attributes;
    private String netcdfStorageType;
    private String forecastDateTimePattern;
    /**
     * Package-private; every property starts as null, so build fails until the three required ones
     * are set.
     */
    Builder() {
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForModuleInstanceId(String attributeForModuleInstanceId) {
      // Each required setter checks its argument, so a null fails here with a NullPointerException
      // instead of later in build.
      if (attributeForModuleInstanceId == null) {
        throw new NullPointerException("Null attributeForModuleInstanceId");
      }
      this.attributeForModuleInstanceId = attributeForModuleInstanceId;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForTimeStep(String attributeForTimeStep) {
      // Optional properties accept null, which also clears an earlier value.
      this.attributeForTimeStep = attributeForTimeStep;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForEnsembleId(String attributeForEnsembleId) {
      this.attributeForEnsembleId = attributeForEnsembleId;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForAreaId(String attributeForAreaId) {
      this.attributeForAreaId = attributeForAreaId;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForSourceId(String attributeForSourceId) {
      this.attributeForSourceId = attributeForSourceId;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForGridId(String attributeForGridId) {
      this.attributeForGridId = attributeForGridId;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributeForQualifiers(String attributeForQualifiers) {
      this.attributeForQualifiers = attributeForQualifiers;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setAttributes(Map<String, String> attributes) {
      // The attributes map is required, but an empty map is accepted.
      if (attributes == null) {
        throw new NullPointerException("Null attributes");
      }
      this.attributes = attributes;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setNetcdfStorageType(String netcdfStorageType) {
      if (netcdfStorageType == null) {
        throw new NullPointerException("Null netcdfStorageType");
      }
      this.netcdfStorageType = netcdfStorageType;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig.Builder setForecastDateTimePattern(String forecastDateTimePattern) {
      this.forecastDateTimePattern = forecastDateTimePattern;
      return this;
    }
    @Override
    public NetcdfStorageServerConfig build() {
      // Collects the name of every unset required property before failing, so one exception
      // reports them all; e.g. with only the module-instance attribute set, the message is
      // "Missing required properties: attributes netcdfStorageType".
      String missing = "";
      if (attributeForModuleInstanceId == null) {
        missing += " attributeForModuleInstanceId";
      }
      if (attributes == null) {
        missing += " attributes";
      }
      if (netcdfStorageType == null) {
        missing += " netcdfStorageType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Creates a new instance on each call, so one builder can produce several configs; they
      // share the same attributes map unless it was replaced in between.
      return new AutoValue_NetcdfStorageServerConfig(
          attributeForModuleInstanceId,
          attributeForTimeStep,
          attributeForEnsembleId,
          attributeForAreaId,
          attributeForSourceId,
          attributeForGridId,
          attributeForQualifiers,
          attributes,
          netcdfStorageType,
          forecastDateTimePattern);
    }
  }

}
