/*
 * Abstract value type for archive metadata whose concrete class is
 * AutoValue_NetcdfStorageArchiveMetaData. Callers set userId, relativePath, externalStorageId and
 * valueType on a Builder and call build(), which fails unless the last three were set.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import nl.ixvodex.util.Clasz;

/**
 * Archive meta data record with the userId, the relativePath, the externalStorageId and the valueType.
 */
@AutoValue
public abstract class NetcdfStorageArchiveMetaData {
    public final static Clasz.AutoValue<NetcdfStorageArchiveMetaData, Builder> clasz = Clasz.get(NetcdfStorageArchiveMetaData.class, Builder.class);

    /**
     * Only userId may be null; the builder rejects null or unset values for the other three
     * properties.
     */
    @Nullable
    public abstract String getUserId();
    public abstract String getRelativePath();
    public abstract String getExternalStorageId();
    public abstract int getValueType();

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract NetcdfStorageArchiveMetaData build();
        public abstract Builder setUserId(String userId);
        public abstract Builder setValueType(int valueType);
        public abstract Builder setRelativePath(String relativePath);
        public abstract Builder setExternalStorageId(String externalStorageId);
    }
}
