/*
 * Immutable value holding the netcdf storage settings of an archive server. It carries the storage
 * type, a map of extra attributes and an optional forecast time pattern. It also holds the names
 * of the attributes that store the module instance, time step, qualifiers, grid, area, source and
 * ensemble ids. Instances are created through the AutoValue builder, and NONE marks an absent
 * configuration.
 */
package nl.ixvodex.archive.config;

import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;

@AutoValue
public abstract class NetcdfStorageServerConfig implements None {

    public static final Clasz.AutoValue<NetcdfStorageServerConfig, Builder> clasz = Clasz.get(NetcdfStorageServerConfig.class, Builder.class);

    public static final NetcdfStorageServerConfig NONE = clasz.newBuilder()
            .setNetcdfStorageType("none")
            .setAttributes(Collections.emptyMap())
            .setAttributeForModuleInstanceId("none")
            .build();

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Throws IllegalStateException if the storage type, the attributes or the module instance
         * attribute was not set.
         */
        public abstract NetcdfStorageServerConfig build();

        public abstract Builder setAttributes(Map<String, String> netcdfAttributes);

        public abstract Builder setNetcdfStorageType(String netcdfStorageType);

        public abstract Builder setForecastDateTimePattern(String forecastDateTimePattern);

        public abstract Builder setAttributeForModuleInstanceId(String attributeForModuleInstanceId);

        public abstract Builder setAttributeForTimeStep(String timeStep);

        public abstract Builder setAttributeForQualifiers(String qualifiers);

        public abstract Builder setAttributeForGridId(String gridId);

        public abstract Builder setAttributeForAreaId(String areaId);

        public abstract Builder setAttributeForSourceId(String sourceId);

        public abstract Builder setAttributeForEnsembleId(String ensembleId);
    }

    public abstract String getAttributeForModuleInstanceId();

    @Nullable public abstract String getAttributeForTimeStep();

    @Nullable public abstract String getAttributeForEnsembleId();

    @Nullable public abstract String getAttributeForAreaId();

    @Nullable public abstract String getAttributeForSourceId();

    @Nullable public abstract String getAttributeForGridId();

    @Nullable public abstract String getAttributeForQualifiers();

    public abstract Map<String, String> getAttributes();

    public abstract String getNetcdfStorageType();

    @Nullable public abstract String getForecastDateTimePattern();

    @Override
    public boolean isNone() {
        // Uses identity comparison because the generated equals is value based, so a separately
        // built instance with the same values is not treated as NONE.
        return this == NONE;
    }
}
