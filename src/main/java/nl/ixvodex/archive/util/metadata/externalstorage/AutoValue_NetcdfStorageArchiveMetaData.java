/*
 * Immutable value class holding one set of archive metadata: an optional user id, a relative path,
 * an external storage id and an int value type. Instances come only from the nested Builder, whose
 * build() checks the required properties before calling the private constructor. equals and
 * hashCode cover all four fields, treating userId null-safely.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import javax.annotation.Nullable;

final class AutoValue_NetcdfStorageArchiveMetaData extends NetcdfStorageArchiveMetaData {

  private final String userId;

  private final String relativePath;

  private final String externalStorageId;

  private final int valueType;

  /**
   * Private so only Builder.build() creates instances, after it has ensured relativePath and
   * externalStorageId are non-null.
   */
  private AutoValue_NetcdfStorageArchiveMetaData(
      @Nullable String userId,
      String relativePath,
      String externalStorageId,
      int valueType) {
    this.userId = userId;
    this.relativePath = relativePath;
    this.externalStorageId = externalStorageId;
    this.valueType = valueType;
  }

  @Nullable
  @Override
  public String getUserId() {
    return userId;
  }

  @Override
  public String getRelativePath() {
    return relativePath;
  }

  @Override
  public String getExternalStorageId() {
    return externalStorageId;
  }

  @Override
  public int getValueType() {
    return valueType;
  }

  @Override
  public String toString() {
    return "NetcdfStorageArchiveMetaData{"
        + "userId=" + userId + ", "
        + "relativePath=" + relativePath + ", "
        + "externalStorageId=" + externalStorageId + ", "
        + "valueType=" + valueType
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the getters of any NetcdfStorageArchiveMetaData, so it can equal another
    // implementation of the abstract type holding the same values.
    if (o instanceof NetcdfStorageArchiveMetaData) {
      NetcdfStorageArchiveMetaData that = (NetcdfStorageArchiveMetaData) o;
      // Two null userIds count as equal; the other strings are non-null by construction, so equals
      // is called on them directly.
      return (this.userId == null ? that.getUserId() == null : this.userId.equals(that.getUserId()))
           && this.relativePath.equals(that.getRelativePath())
           && this.externalStorageId.equals(that.getExternalStorageId())
           && this.valueType == that.getValueType();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field, so the result depends on field order;
    // a null userId contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (userId == null) ? 0 : userId.hashCode();
    h$ *= 1000003;
    h$ ^= relativePath.hashCode();
    h$ *= 1000003;
    h$ ^= externalStorageId.hashCode();
    h$ *= 1000003;
    h$ ^= valueType;
    return h$;
  }

  static final class Builder extends NetcdfStorageArchiveMetaData.Builder {
    private String userId;
    private String relativePath;
    private String externalStorageId;
    /**
     * Boxed so build() can tell a value type never set (null) from an explicit 0.
     */
    private Integer valueType;
    Builder() {
    }
    @Override
    public NetcdfStorageArchiveMetaData.Builder setUserId(String userId) {
      this.userId = userId;
      return this;
    }
    @Override
    public NetcdfStorageArchiveMetaData.Builder setRelativePath(String relativePath) {
      if (relativePath == null) {
        throw new NullPointerException("Null relativePath");
      }
      this.relativePath = relativePath;
      return this;
    }
    @Override
    public NetcdfStorageArchiveMetaData.Builder setExternalStorageId(String externalStorageId) {
      if (externalStorageId == null) {
        throw new NullPointerException("Null externalStorageId");
      }
      this.externalStorageId = externalStorageId;
      return this;
    }
    @Override
    public NetcdfStorageArchiveMetaData.Builder setValueType(int valueType) {
      this.valueType = valueType;
      return this;
    }
    @Override
    public NetcdfStorageArchiveMetaData build() {
      // Collects every absent required property; e.g. with relativePath and valueType unset the
      // message is "Missing required properties: relativePath valueType". userId is optional and
      // never checked.
      String missing = "";
      if (relativePath == null) {
        missing += " relativePath";
      }
      if (externalStorageId == null) {
        missing += " externalStorageId";
      }
      if (valueType == null) {
        missing += " valueType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_NetcdfStorageArchiveMetaData(
          this.userId,
          this.relativePath,
          this.externalStorageId,
          this.valueType);
    }
  }

}
