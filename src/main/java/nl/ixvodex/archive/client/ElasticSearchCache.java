package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.Period;

/**
 * Search results of one thread, kept until the cache is cleared. Results are keyed by series and exact search period.
 */
final class ElasticSearchCache {

    record CacheKey(TimeSeriesRecord timeSeriesRecord, Period period) {}

    private record NetcdfStorageKey(NetcdfStorageForecastCacheKey key, String locationId, Period period) {}

    private final Map<CacheKey, List<ArchiveTimeSeriesRecord>> simulated = new HashMap<>();
    private final Map<CacheKey, List<ArchiveTimeSeriesRecord>> external = new HashMap<>();
    private final Map<NetcdfStorageKey, Set<NetcdfStorageForecastMetaDataRecord>> netcdfStorage = new HashMap<>();
    private boolean catalogueIsNotAvailable = false;

    ElasticSearchCache() {}

    void dispose() {
        simulated.clear();
        external.clear();
        netcdfStorage.clear();
    }

    /**
     * Nothing stores the records of a whole task run, so this is never a hit.
     */
    List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(String taskRunId) {
        return null;
    }

    /** @return a mutable copy, or null when not cached */
    List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(CacheKey cacheKey) {
        List<ArchiveTimeSeriesRecord> records = simulated.get(cacheKey);
        return records == null ? null : new ArrayList<>(records);
    }

    void addSimulatedMetaDataRecordsToCache(CacheKey cacheKey, List<ArchiveTimeSeriesRecord> records) {
        simulated.put(cacheKey, new ArrayList<>(records));
    }

    /**
     * The cached external forecast of the series made at the given time (at most one, as the search for it returns);
     * empty when none is cached.
     */
    ArrayList<ArchiveTimeSeriesRecord> getExternalMetaDataRecords(long forecastTime, TimeSeriesRecord timeSeriesRecord) {
        ArrayList<ArchiveTimeSeriesRecord> result = new ArrayList<>();
        for (Map.Entry<CacheKey, List<ArchiveTimeSeriesRecord>> entry : external.entrySet()) {
            if (!entry.getKey().timeSeriesRecord().equals(timeSeriesRecord) || !entry.getKey().period().contains(forecastTime)) continue;
            for (ArchiveTimeSeriesRecord record : entry.getValue()) {
                if (record.getForecastTime() != forecastTime) continue;
                result.add(record);
                return result;
            }
        }
        return result;
    }

    /** @return the cached records, or null when not cached */
    List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(CacheKey cacheKey) {
        return external.get(cacheKey);
    }

    void addExternalMetaDataRecordsToCache(CacheKey cacheKey, List<ArchiveTimeSeriesRecord> records) {
        external.put(cacheKey, new ArrayList<>(records));
    }

    /** @return the cached records, empty when not cached */
    Set<NetcdfStorageForecastMetaDataRecord> getNetcdfStorageRecordsFromCache(NetcdfStorageForecastCacheKey cacheKey,
                                                                             String locationId, Period period) {
        return netcdfStorage.getOrDefault(new NetcdfStorageKey(cacheKey, locationId, period), Collections.emptySet());
    }

    void addNetcdfStorageRecordsToCache(NetcdfStorageForecastCacheKey cacheKey, String locationId, Period period,
                                        Set<NetcdfStorageForecastMetaDataRecord> records) {
        netcdfStorage.put(new NetcdfStorageKey(cacheKey, locationId, period), records);
    }

    boolean isCatalogueIsNotAvailable() {
        return catalogueIsNotAvailable;
    }

    void setCatalogueIsNotAvailable(boolean catalogueIsNotAvailable) {
        this.catalogueIsNotAvailable = catalogueIsNotAvailable;
    }
}
