package nl.ixvodex.archive.client;

import java.util.Set;

/**
 * Cache key for the NetCDF-storage forecast records of one series (without location, which the cache keeps apart).
 */
record NetcdfStorageForecastCacheKey(String moduleInstanceId, Set<String> sourceIds, String externalStorageId,
                                     String parameterId, String ensembleId) {}
