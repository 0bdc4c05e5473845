/*
 * Names of the search indices used for archive metadata, each paired with a document type name,
 * plus a lookup from a metadata data kind to its index and type pair. Almost every type name is
 * "search"; only the two seamless indices use "seamless_integration_search". The lookup covers
 * only observed, simulated, externalForecast and products, and returns null for every other kind,
 * so callers must handle a missing index.
 */
package nl.ixvodex.archive.util.indeces;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;
import nl.ixvodex.util.Box;

/**
 * Holds constants and a static lookup only, and is not meant to be subclassed.
 */
public final class Indeces {

    /**
     * Private so the holder is never instantiated.
     */
    private Indeces() {
    }

    public static final String METADATA_FILE_INDEX = "metadatafiles";
    public static final String METADATA_FILE_TYPE = "search";

    public static final String OBSERVED_METADATA_INDEX = "observedmetadata";
    public static final String OBSERVED_METADATA_TYPE = "search";

    public static final String EXTERNAL_FORECAST_METADATA_INDEX = "externalforecastmetadata";
    public static final String EXTERNAL_FORECAST_METADATA_TYPE = "search";

    /**
     * Seamless external forecast metadata is kept in its own index, with a type name that differs
     * from the plain one.
     */
    public static final String EXTERNAL_FORECAST_SEAMLESS_METADATA_INDEX = "externalforecastmetadata_seamless";
    public static final String EXTERNAL_FORECAST_SEAMLESS_METADATA_TYPE = "seamless_integration_search";

    public static final String SIMULATED_METADATA_INDEX = "simulatedmetadata";
    public static final String SIMULATED_METADATA_TYPE = "search";


    /**
     * The simulated data has a seamless index with the same seamless type name as the external
     * forecast one.
     */
    public static final String SIMULATED_METADATA_SEAMLESS_INDEX = "simulatedmetadata_seamless";
    public static final String SIMULATED_METADATA_SEAMLESS_METADATA_TYPE = "seamless_integration_search";


    public static final String PRODUCTS_METADATA_INDEX = "productsmetadata";
    public static final String PRODUCTS_METADATA_TYPE = "search";

    public static final String LOCATION_METADATA_INDEX = "location";
    public static final String LOCATION_METADATA_TYPE = "search";

    public static final String LOCATION_ALIASES_METADATA_INDEX = "location_alias";
    public static final String LOCATION_ALIASES_METADATA_TYPE = "search";

    public static final String MODULE_INSTANCE_METADATA_INDEX = "moduleinstance";
    public static final String MODULE_INSTANCE_METADATA_TYPE = "search";

    public static final String PARAMETER_METADATA_INDEX = "parameter";
    public static final String PARAMETER_METADATA_TYPE = "search";

    /**
     * The netcdfstorage-related indices below each use the plain search type name.
     */
    public static final String NETCDF_STORAGE_ATTRIBUTES_METADATA_INDEX = "netcdf_storage_attribute";
    public static final String NETCDF_STORAGE_ATTRIBUTES_METADATA_TYPE = "search";

    public static final String ATTRIBUTES_METADATA_INDEX = "attribute";
    public static final String ATTRIBUTES_METADATA_TYPE = "search";

    public static final String NETCDF_STORAGE_FORECAST_METADATA_INDEX = "forecast_netcdfstorage";
    public static final String NETCDF_STORAGE_FORECAST_METADATA_TYPE = "search";

    public static final String NETCDF_STORAGE_SIMULATED_FORECAST_METADATA_INDEX = "simulated_forecast_netcdfstorage";
    public static final String NETCDF_STORAGE_SIMULATED_FORECAST_METADATA_TYPE = "search";

    public static final String NETCDF_STORAGE_OBSERVED_METADATA_INDEX = "observed_netcdfstorage";
    public static final String NETCDF_STORAGE_OBSERVED_METADATA_TYPE = "search";

    public static final String NETCDF_STORAGE_AGGREGATED_METADATA_INDEX = "netcdfstorage_aggregated";
    public static final String NETCDF_STORAGE_AGGREGATED_METADATA_TYPE = "search";

    /**
     * Each supported kind maps to its index name first and its type name second; for example,
     * simulated gives ("simulatedmetadata", "search"). Snapshots, configs, rating curves and all
     * other kinds fall through to null.
     */
    public static Box<String, String> getMetaDataIndex(OpenArchiveMetaDataWrapper.MetaDataType metaDataType) {
        if (metaDataType == OpenArchiveMetaDataWrapper.MetaDataType.observed)
            return new Box<>(Indeces.OBSERVED_METADATA_INDEX, Indeces.OBSERVED_METADATA_TYPE);
        else if (metaDataType == OpenArchiveMetaDataWrapper.MetaDataType.simulated)
            return new Box<>(Indeces.SIMULATED_METADATA_INDEX,
                             Indeces.SIMULATED_METADATA_TYPE);
        else if (metaDataType == OpenArchiveMetaDataWrapper.MetaDataType.externalForecast)
            return new Box<>(Indeces.EXTERNAL_FORECAST_METADATA_INDEX,
                             Indeces.EXTERNAL_FORECAST_METADATA_TYPE);
        else if (metaDataType == OpenArchiveMetaDataWrapper.MetaDataType.products)
            return new Box<>(Indeces.PRODUCTS_METADATA_INDEX,
                             Indeces.PRODUCTS_METADATA_TYPE);
        else
            return null;
    }
}
