/*
 * Holds the fixed index name strings used across the archive code and maps a metadata type to the
 * subset of those names that hold its records. The constants are compile-time strings, so changing
 * one changes which index every caller that uses it reads or writes. Only getMetaIndeces combines
 * them; callers use the other names directly.
 */
package nl.ixvodex.archive.util.indeces;

import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;

public final class Indices {

  /**
   * A private constructor keeps the class static-only.
   */
  private Indices() {
  }

  public static final String METADATA_FILE_INDEX = "metadatafiles";
  public static final String FEWS_VERSION_INDEX = "version";
  public static final String RATING_CURVE_INDEX = "ratingcurvesmetadata";

  public static final String OBSERVED_METADATA_INDEX = "observedmetadata";
  public static final String OBSERVED_SEAMLESS_METADATA_INDEX = "observedmetadata_seamless";
  public static final String EXTERNAL_FORECAST_METADATA_INDEX = "externalforecastmetadata";
  public static final String EXTERNAL_FORECAST_SEAMLESS_METADATA_INDEX = "externalforecastmetadata_seamless";
  public static final String SIMULATED_METADATA_INDEX = "simulatedmetadata";
  public static final String SIMULATED_METADATA_SEAMLESS_INDEX = "simulatedmetadata_seamless";
  public static final String PRODUCTS_METADATA_INDEX = "productsmetadata";

  public static final String LOCATION_METADATA_INDEX = "location";
  public static final String LOCATION_ALIASES_METADATA_INDEX = "location_alias";
  public static final String MODULE_INSTANCE_METADATA_INDEX = "moduleinstance";
  public static final String PARAMETER_METADATA_INDEX = "parameter";
  public static final String NETCDF_STORAGE_ATTRIBUTES_METADATA_INDEX = "netcdf_storage_attribute";
  public static final String ATTRIBUTES_METADATA_INDEX = "attribute";


  public static final String NETCDF_STORAGE_FORECAST_METADATA_INDEX = "forecast_netcdfstorage";
  public static final String NETCDF_STORAGE_SIMULATED_FORECAST_METADATA_INDEX = "simulated_forecast_netcdfstorage";
  public static final String NETCDF_STORAGE_OBSERVED_METADATA_INDEX = "observed_netcdfstorage";
  public static final String NETCDF_STORAGE_AGGREGATED_METADATA_INDEX = "netcdfstorage_aggregated";

  public static final String EDITED_DATA_METADATA_INDEX = "edited_data";
  public static final String LOG_FILES_METADATA_INDEX = "logfilemetadata";
  public static final String CONFIG_METADATA_INDEX = "configmetadata";
  public static final String SNAPSHOT_METADATA_INDEX = "snapshot";
  public static final String MESSAGES_METADATA_INDEX = "messagesmetadata";

  /**
   * Builds a new mutable HashSet on every call, so callers may add to it without affecting others.
   * observed yields observedmetadata and observed_netcdfstorage, and externalForecast yields
   * externalforecastmetadata and forecast_netcdfstorage. simulated and products yield one name
   * each. Any other type, or null, fails every == check and returns an empty set. The seamless
   * names are never returned here.
   */
  public static Set<String> getMetaIndeces(OpenArchiveMetaDataWrapper.MetaDataType type) {
    Set<String> set = new HashSet<>();
    if(type == OpenArchiveMetaDataWrapper.MetaDataType.observed) {
      set.add(OBSERVED_METADATA_INDEX);
      set.add(NETCDF_STORAGE_OBSERVED_METADATA_INDEX);
    }
    if(type == OpenArchiveMetaDataWrapper.MetaDataType.simulated) {
      set.add(SIMULATED_METADATA_INDEX);
    }
    if(type == OpenArchiveMetaDataWrapper.MetaDataType.externalForecast) {
      set.add(EXTERNAL_FORECAST_METADATA_INDEX);
      set.add(NETCDF_STORAGE_FORECAST_METADATA_INDEX);
    }
    if(type == OpenArchiveMetaDataWrapper.MetaDataType.products) {
      set.add(PRODUCTS_METADATA_INDEX);
    }
    return set;
  }

}
