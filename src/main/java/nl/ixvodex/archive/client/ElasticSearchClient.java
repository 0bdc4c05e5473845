/*
 * Answers catalogue lookups for archive metadata. Each request becomes a CatalogueQuery plus
 * ElasticRequestParameters that name an index, a page size, an optional sort field and a result
 * cap. Both go, with the base URL and one shared HttpClient, to CatalogueQueryExecutor.search,
 * which returns typed records. Most methods make a single round trip; a few chain two searches,
 * first reading aggregated NetCDF storage records to collect location or parameter ids and then
 * fetching the matching location or parameter records. Forecast and simulated lookups use a
 * per-thread ElasticSearchCache that is created on first use, and dispose or clearCache drop the
 * calling thread's cache. isCatalogueRunning probes the base URL directly and records a failed
 * connection in that same per-thread cache, which wasCatalogueDisconnectedDuringCurrentRun reads
 * back.
 */
package nl.ixvodex.archive.client;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.attribute.OpenArchiveAttributeRecord;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaDataRecord;
import nl.ixvodex.archive.util.metadata.editeddata.EditedDataMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttributeRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastAggregatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaDataRecord;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaDataRecord;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaDataRecord;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ExternalTimeSeriesRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.fews.common.http.HttpHeadersProvider;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation for ElasticSearch.
 */
public final class ElasticSearchClient<T extends MetaDataRecord> implements CatalogueClient {

    /**
     * Written to only by the debug output of the observed-data group search and by the failure
     * branch of isCatalogueRunning.
     */
    private static final Logger log = LogManager.getLogger();

    public static final String TIME_SERIES_TYPE = "timeSeriesType";

    /**
     * Base endpoint with at most one trailing slash removed by the constructor. Every search
     * passes url.toString() to the executor, and isCatalogueRunning opens a connection to the same
     * address.
     */
    private final URL url;
    /**
     * Supplies the headers copied onto the availability probe in isCatalogueRunning; this class
     * does not hand it to the searches run through CatalogueQueryExecutor.
     */
    private final HttpHeadersProvider httpHeadersProvider;

    /**
     * Holds one ElasticSearchCache per calling thread, filled lazily by getElasticSearchCache.
     * Threads never see each other's cached records or availability flag, and remove() on this
     * field affects only the calling thread.
     */
    private ThreadLocal<ElasticSearchCache> elasticSearchCaches = new ThreadLocal<>();
    /**
     * A single HttpClient created with the instance and passed to every search and aggregation
     * this client issues, from whichever thread calls it.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Drops only the calling thread's cache reference and does not call dispose on the cache
     * itself. The next lookup on this thread starts with a fresh, empty cache and an unset
     * availability flag.
     */
    @Override
    public void dispose() {
        elasticSearchCaches.remove();
    }

    @Override
    public void clearCache() {
        // getElasticSearchCache builds a cache first when this thread has none, so the dispose
        // call never meets null. The remove that follows makes the next access build a new one
        // instead of reusing the disposed cache.
        getElasticSearchCache().dispose();
        elasticSearchCaches.remove();
    }

    /**
     * Searches the attribute index for records whose key term equals attributeKey, using a page
     * size of 1000, and returns that record's value set. No record gives an empty set and exactly
     * one gives its values. Two or more throw a checked Exception rather than merging their value
     * sets.
     */
    @Override
    public Set<String> getAttributeValues(String attributeKey) throws Exception {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("key", attributeKey);
        ElasticRequestParameters requestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("attribute", 1000).build();
        List<OpenArchiveAttributeRecord> attributeRecords =
            CatalogueQueryExecutor.search(catalogueQuery, requestParameters, url.toString(), httpClient,
                OpenArchiveAttributeRecord.class);
        if (attributeRecords.isEmpty()) {
            return Collections.emptySet();
        } else if (attributeRecords.size() == 1) {
            return attributeRecords.iterator().next().getValue();
        } else {
            throw new Exception("Too many records found");
        }
    }

    public ElasticSearchClient(String connectionString, HttpHeadersProvider httpHeadersProvider) throws MalformedURLException {
        // without a trailing '/': the executor appends "/_search/scroll" and others to it
        url = new URL(connectionString.endsWith("/") ? connectionString.substring(0, connectionString.length() - 1) : connectionString);
        this.httpHeadersProvider = httpHeadersProvider;
    }

    /**
     * Builds one term group per time series, holding its time step, parameter, qualifiers,
     * ensemble, location and module instance. All groups are then added to the query together as a
     * single ShouldMultipleTermQuery, in the order of the input list.
     */
    private static void addShouldQueryForTimeSeries(List<TimeSeriesRecord> timeSeriesInGroup, CatalogueQuery catalogueQuery) {
        ArrayList<CatalogueQuery.MultipleTermQuery> multipleTermQueries = new ArrayList<>();
        for (TimeSeriesRecord timeSeriesRecord : timeSeriesInGroup) {
            ArrayList<CatalogueQuery.TermQuery> termQueries = new ArrayList<>();
            termQueries.add(new CatalogueQuery.TermQuery("timeStepId", timeSeriesRecord.getTimeStepId()));
            termQueries.add(new CatalogueQuery.TermQuery("parameterId", timeSeriesRecord.getParameterId()));
            // The qualifier ids are passed as the record returns them, as one term value for the
            // qualifierIds field.
            termQueries.add(new CatalogueQuery.TermQuery("qualifierIds", timeSeriesRecord.getQualifierIds()));
            termQueries.add(new CatalogueQuery.TermQuery("ensembleId", timeSeriesRecord.getEnsembleId()));
            termQueries.add(new CatalogueQuery.TermQuery("locationId", timeSeriesRecord.getLocationId()));
            termQueries.add(new CatalogueQuery.TermQuery("moduleInstanceId", timeSeriesRecord.getModuleInstanceId()));
            multipleTermQueries.add(new CatalogueQuery.MultipleTermQuery(termQueries));
        }
        // An empty input list still adds the should clause, with no groups in it.
        catalogueQuery.addShouldMustMultipleTermQuery(new CatalogueQuery.ShouldMultipleTermQuery(multipleTermQueries));
    }


    /**
     * Returns the thread's cached list for this task run when one is present. Otherwise it
     * searches the seamless simulated index on the taskRunId term with page size 1000 and returns
     * the hits; this path does not write them to the cache.
     */
    @Override
    public List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(final String taskRunId) {
        List<ArchiveTimeSeriesRecord> simulatedMetaDataRecords = getElasticSearchCache().getSimulatedMetaDataRecords(taskRunId);
        if(simulatedMetaDataRecords != null){
            return simulatedMetaDataRecords;
        }
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("taskRunId", taskRunId);

        ElasticRequestParameters elasticRequestParameters = new ElasticRequestParameters.ElasticRequestParametersBuilder(
            "simulatedmetadata_seamless", 1000).build();

        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, ArchiveTimeSeriesRecord.class);
    }

    /**
     * Lazily creates and registers the calling thread's cache. Every cache-using method and the
     * availability flag go through here, so after dispose or clearCache the next call gets a new,
     * empty cache.
     */
    private ElasticSearchCache getElasticSearchCache() {
        ElasticSearchCache elasticSearchCache = this.elasticSearchCaches.get();
        if (elasticSearchCache == null) {
            elasticSearchCache = new ElasticSearchCache();
            elasticSearchCaches.set(elasticSearchCache);
        }
        return elasticSearchCache;
    }

    /**
     * Finds simulated forecast metadata for one time series within a forecastTime range, newest
     * first and at most maxResults. Results are cached per thread under a key built from a reduced
     * copy of the time series record and the caller's period.
     */
    @Override
    public List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(Period period, TimeSeriesRecord timeSeriesRecord, int maxResults) {

        // Period.NEVER is matched by identity and widened to ANY_TIME for the query only. The
        // cache key below still uses the caller's period, so NEVER and ANY_TIME requests are
        // cached under separate keys.
        Period requestPeriod = period == Period.NEVER ? Period.ANY_TIME : period;

        ElasticSearchCache.CacheKey cacheKey = createOpenArchiveCacheKey(period, timeSeriesRecord);
        ElasticSearchCache elasticSearchCache = getElasticSearchCache();
        // A cache hit is sorted by forecastTime, largest first, and cut to maxResults, because the
        // cached list may have been stored by an earlier call with a larger cap.
        List<ArchiveTimeSeriesRecord> cachedValue = elasticSearchCache.
            getSimulatedMetaDataRecords(cacheKey);
        if (cachedValue != null) {
            return getFilteredAndSortedList(maxResults, cachedValue);
        }

        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("forecastTime", requestPeriod.getStartTime(), requestPeriod.getEndTime());
        ElasticSearchUtil.addFilterForTimeSeries(timeSeriesRecord, catalogueQuery);

        // The page size is capped at 100 while the result cap stays maxResults: maxResults 5 asks
        // for pages of 5, and maxResults 500 asks for pages of 100 until 500 results are
        // collected.
        int pageSize = Math.min(100, maxResults);
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("simulatedmetadata_seamless", pageSize);
        builder.setMaxResultSize(maxResults);
        builder.setSortField("forecastTime");
        ElasticRequestParameters elasticRequestParameters = builder.build();

        List<ArchiveTimeSeriesRecord> tsResult =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
                url.toString(), httpClient, ArchiveTimeSeriesRecord.class);
        // The result is stored under the reduced key whatever its size, and the same list object
        // is returned to the caller.
        elasticSearchCache.addSimulatedMetaDataRecordsToCache(cacheKey, tsResult);
        return tsResult;
    }

    /**
     * Combines the reduced time series record with the unmodified period. The simulated and
     * external forecast lookups both build their keys this way, each storing under its own cache
     * method.
     */
    private static ElasticSearchCache.CacheKey createOpenArchiveCacheKey(Period period, TimeSeriesRecord timeSeriesRecord) {
        TimeSeriesRecord cacheTimeSeriesRecord = createTimeSeriesRecordCacheKey(timeSeriesRecord);
        return new ElasticSearchCache.CacheKey(cacheTimeSeriesRecord, period);
    }

    /**
     * Copies location, parameter, module instance, time step, qualifiers, ensemble and time series
     * type, and puts the literal "none" in the other three constructor slots. Records that differ
     * only in those three slots therefore produce keys built from identical arguments.
     */
    private static TimeSeriesRecord createTimeSeriesRecordCacheKey(TimeSeriesRecord timeSeriesRecord) {
        return new TimeSeriesRecord(timeSeriesRecord.getLocationId(),
            "none", timeSeriesRecord.getParameterId(),
            "none", timeSeriesRecord.getModuleInstanceId(),
            timeSeriesRecord.getTimeStepId(), timeSeriesRecord.getQualifierIds(),
            timeSeriesRecord.getEnsembleId(), "none", timeSeriesRecord.getTimeSeriesType());
    }

    /**
     * Sorts the passed list in place, largest forecastTime first, then copies at most maxResults
     * entries into a new list, so a cached list keeps that order afterwards. Example: forecast
     * times 10, 30, 20 with maxResults 2 sort to 30, 20, 10 and return 30 and 20; a maxResults of
     * 0 or less returns an empty list.
     */
    private static ArrayList<ArchiveTimeSeriesRecord> getFilteredAndSortedList(int maxResults, List<ArchiveTimeSeriesRecord> list) {
        list.sort((left, right) -> left.getForecastTime() == right.getForecastTime() ? 0 :
            (left.getForecastTime() > right.getForecastTime() ? -1 : 1));
        ArrayList<ArchiveTimeSeriesRecord> tsResult = new ArrayList<>();
        for (int i = 0; i < list.size() && i < maxResults; i++) {
            tsResult.add(list.get(i));
        }
        return tsResult;
    }

    /**
     * Looks up external forecast metadata for one time series at one simulation time, trying the
     * thread's cache by simulation time and reduced record before searching.
     */
    @Override
    public List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(TimeSeriesRecord timeSeriesRecord, long simulationTime) {
        ElasticSearchCache elasticSearchCache = getElasticSearchCache();
        ArrayList<ArchiveTimeSeriesRecord> cachedValue = elasticSearchCache.getExternalMetaDataRecords(simulationTime, createTimeSeriesRecordCacheKey(timeSeriesRecord));
        // Here an empty cached result counts as a miss, so an empty list triggers the search
        // below.
        if (!cachedValue.isEmpty()) {
            return cachedValue;
        }
        // Falls back to the period search with the instant period [simulationTime, simulationTime]
        // and a cap of one. That search also stores its result in the period-keyed cache.
        return getExternalForecastMetaDataRecords(new Period(simulationTime, simulationTime), timeSeriesRecord, 1);
    }

    /**
     * Collects the module instance ids of external forecasts for the record's location within the
     * period.
     */
    @Override
    public Set<String> getModuleInstanceIdsForExternalForecastsFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        return getModuleInstanceIdsFromOpenArchive(period, timeSeriesRecord, "externalforecastmetadata_seamless");
    }

    /**
     * Same as the external variant, but reads the seamless simulated metadata index.
     */
    @Override
    public Set<String> getModuleInstanceIdsForSimulatedForecastsFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        return getModuleInstanceIdsFromOpenArchive(period, timeSeriesRecord, "simulatedmetadata_seamless");
    }

    /**
     * Shared by the two forecast variants, which differ only in the index name. It selects by
     * forecastTime range and the time series filter with page size 1000, then reduces the hits to
     * module instance ids for the requested location. Nothing here is cached.
     */
    private Set<String> getModuleInstanceIdsFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord, String index) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        // Period.NEVER is matched by identity and widened to ANY_TIME, as in the cached lookups.
        Period requestPeriod = period == Period.NEVER ? Period.ANY_TIME : period;
        catalogueQuery.addRangeQuery("forecastTime", requestPeriod.getStartTime(), requestPeriod.getEndTime());
        ElasticSearchUtil.addFilterForTimeSeries(timeSeriesRecord, catalogueQuery);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder(index, 1000).build();
        List<ArchiveTimeSeriesRecord> externalForecastMetaDataRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, ArchiveTimeSeriesRecord.class);
        return getModuleInstanceIds(externalForecastMetaDataRecords, timeSeriesRecord);
    }

    /**
     * Walks the parallel location and module instance lists of each record and keeps the module
     * instance that belongs to each position whose location equals the requested location. The set
     * removes repeats across records.
     */
    private static Set<String> getModuleInstanceIds(List<ArchiveTimeSeriesRecord> externalForecastMetaDataRecords,
                                                    TimeSeriesRecord timeSeriesRecord) {
        Set<String> moduleInstanceSet = new HashSet<>();
        for (ArchiveTimeSeriesRecord externalForecastMetaDataRecord : externalForecastMetaDataRecords) {
            // Example: locations [A, B] with module instances [M1, M2] and a request for B adds
            // M2; the same locations with module instances [M] add M for either location. No
            // matching location adds nothing.
            for (int i = 0; i < externalForecastMetaDataRecord.getLocationId().size(); i++) {
                if (TextUtils.equals(externalForecastMetaDataRecord.getLocationId().get(i), timeSeriesRecord.getLocationId())) {
                    // a single module instance id applies to all locations of the record
                    String moduleInstanceId =
                        externalForecastMetaDataRecord.getModuleInstanceId().size() == 1 ?
                            externalForecastMetaDataRecord.getModuleInstanceId().get(0) : externalForecastMetaDataRecord.getModuleInstanceId().get(i);
                    moduleInstanceSet.add(moduleInstanceId);
                }
            }
        }
        return moduleInstanceSet;
    }

    /**
     * Finds module instance ids for observed historical data. It uses the same per-location
     * reduction as the forecast variants, but selects by time span instead of forecastTime.
     */
    @Override
    public Set<String> getModuleInstanceIdsForExternalHistoricalFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        // Observed records are matched on their startTime and endTime fields against the period,
        // not by a forecastTime range.
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        ElasticSearchUtil.addFilterForTimeSeries(timeSeriesRecord, catalogueQuery);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observedmetadata_seamless", 1000).build();
        List<ArchiveTimeSeriesRecord> observedMetaDataRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, ArchiveTimeSeriesRecord.class);
        return getModuleInstanceIds(observedMetaDataRecords, timeSeriesRecord);
    }

    /**
     * Finds external forecast metadata for one time series within a forecastTime range, at most
     * maxResults. It uses the same cache pattern as the simulated lookup, with the external
     * forecast cache methods.
     */
    @Override
    public List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(Period period, TimeSeriesRecord timeSeriesRecord, int maxResults) {
        // NEVER is widened to ANY_TIME only for the query; the cache key keeps the caller's
        // period.
        Period requestPeriod = period == Period.NEVER ? Period.ANY_TIME : period;
        ElasticSearchCache.CacheKey cacheKey = createOpenArchiveCacheKey(period, timeSeriesRecord);
        List<ArchiveTimeSeriesRecord> cacheValue = getElasticSearchCache().getExternalForecastMetaDataRecords(cacheKey);
        // A hit is sorted newest first and cut to maxResults, because the stored list may come
        // from a call with a larger cap.
        if (cacheValue != null) {
            return getFilteredAndSortedList(maxResults, cacheValue);
        }

        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("forecastTime", requestPeriod.getStartTime(), requestPeriod.getEndTime());
        ElasticSearchUtil.addFilterForTimeSeries(timeSeriesRecord, catalogueQuery);

        // The page size is fixed at 100 whatever maxResults is, unlike the simulated lookup, which
        // shrinks the page for small caps.
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("externalforecastmetadata_seamless", 100);
        builder.setMaxResultSize(maxResults);
        builder.setSortField("forecastTime");
        ElasticRequestParameters elasticRequestParameters = builder.build();

        List<ArchiveTimeSeriesRecord> externalForecastMetaDataRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, ArchiveTimeSeriesRecord.class);
        // Stored under the reduced key even when empty. The single-time lookup above treats an
        // empty stored list as a miss.
        getElasticSearchCache().addExternalMetaDataRecordsToCache(cacheKey, externalForecastMetaDataRecords);
        return externalForecastMetaDataRecords;
    }

    /**
     * Finds NetCDF storage forecast records for one location at one simulation time. It first asks
     * the cache for records stored under the key and this location, then falls back to a search
     * for the single newest record at that instant.
     */
    @Override
    public Set<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(
        String moduleInstanceId, String externalStorageId, Set<String> sourceIds,
        final ExternalTimeSeriesRecord timeSeriesRecord, long simulationTime) {

        // The key leaves out the location: the cache keeps records per location id under the same
        // key, and both the location and the instant period are passed to the lookup separately.
        final NetcdfStorageForecastCacheKey cacheKey = new NetcdfStorageForecastCacheKey(moduleInstanceId,
            sourceIds, externalStorageId, timeSeriesRecord.getParameterId(), timeSeriesRecord.getEnsembleId());
        ElasticSearchCache elasticSearchCache = getElasticSearchCache();
        Set<NetcdfStorageForecastMetaDataRecord> records = elasticSearchCache.getNetcdfStorageRecordsFromCache(
            cacheKey, timeSeriesRecord.getLocationId(), new Period(simulationTime, simulationTime));
        // An empty set counts as a miss.
        if (!records.isEmpty()) {
            return records;
        }

        // The instant period with a cap of one goes through the period variant, which checks the
        // cache again and, on a miss, searches and caches.
        final List<NetcdfStorageForecastMetaDataRecord> result = getExternalNetcdfStorageForecastRecords(
            new Period(simulationTime, simulationTime), moduleInstanceId, externalStorageId, sourceIds, timeSeriesRecord, 1);
        return new HashSet<>(result);
    }

    /**
     * Returns NetCDF storage forecast records for one location within a period, newest first and
     * at most maxResults. It serves from the per-location cache when that holds records and
     * otherwise searches and fills the cache.
     */
    @Override
    public List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(
        Period period, String moduleInstanceId, String externalStorageId, Set<String> sourceIds,
        ExternalTimeSeriesRecord timeSeriesRecord, int maxResults) {
        final NetcdfStorageForecastCacheKey cacheKey = new NetcdfStorageForecastCacheKey(moduleInstanceId,
            sourceIds, externalStorageId, timeSeriesRecord.getParameterId(), timeSeriesRecord.getEnsembleId());
        ElasticSearchCache elasticSearchCache = getElasticSearchCache();
        Set<NetcdfStorageForecastMetaDataRecord> records = elasticSearchCache.getNetcdfStorageRecordsFromCache(
            cacheKey, timeSeriesRecord.getLocationId(), period);
        // An empty set from the cache counts as a miss and leads to the search below.
        if (!records.isEmpty()) {
            // newest first and at most maxResults, as the search answers
            return records.stream().sorted((left, right) -> Long.compare(right.getForecastTime(), left.getForecastTime()))
                .limit(maxResults).collect(Collectors.toList());
        }
        // On a miss the search result also goes into the cache through addToCache.
        return getExternalStorageForecastMetaDataRecords(period, moduleInstanceId,
            externalStorageId, sourceIds, timeSeriesRecord, maxResults);
    }

    /**
     * Narrows the forecast NetCDF storage index by forecastTime range, parameter, location,
     * ensemble, external storage and module instance terms, plus the source ids as an attribute
     * group. It sorts on forecastTime with page size 100 and the caller's cap, then caches the
     * result before returning it.
     */
    private List<NetcdfStorageForecastMetaDataRecord> getExternalStorageForecastMetaDataRecords(Period period,
                                                                                                String moduleInstanceId,
                                                                                                String externalStorageId,
                                                                                                Set<String> sourceIds,
                                                                                                ExternalTimeSeriesRecord timeSeriesRecord,
                                                                                                int maxResults) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("forecastTime", period.getStartTime(), period.getEndTime());
        catalogueQuery.addTermFilter("parameterId", timeSeriesRecord.getParameterId());
        // The location is matched against the locationIds field, the same list that addToCache
        // reads from each record.
        catalogueQuery.addTermFilter("locationIds", timeSeriesRecord.getLocationId());
        catalogueQuery.addTermFilter("ensembleId", timeSeriesRecord.getEnsembleId());
        catalogueQuery.addTermFilter("externalStorageId", externalStorageId);
        catalogueQuery.addTermFilter("moduleInstanceId", moduleInstanceId);
        // The source ids become one SearchAttributes group, added as a non-must nested attribute
        // clause by addSearchAttributesToList.
        final SearchAttributes searchAttributes = ElasticSearchUtil.createSearchAttributes(sourceIds);
        final List<SearchAttributes> searchAttributesList = List.of(searchAttributes);
        addSearchAttributesToList(searchAttributesList, catalogueQuery, false);

        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("forecast_netcdfstorage", 100);
        builder.setMaxResultSize(maxResults);
        builder.setSortField("forecastTime");
        ElasticRequestParameters elasticRequestParameters = builder.build();

        List<NetcdfStorageForecastMetaDataRecord> result = CatalogueQueryExecutor.search(
            catalogueQuery, elasticRequestParameters, url.toString(), httpClient, NetcdfStorageForecastMetaDataRecord.class);

        addToCache(period, moduleInstanceId, externalStorageId, sourceIds, timeSeriesRecord, result);

        return result;
    }

    /**
     * Stores a search result under the same key shape the lookups use, once for each location id
     * that occurs in any returned record, always together with the requested period.
     */
    private void addToCache(Period period, String moduleInstanceId, String externalStorageId, Set<String> sourceIds,
                            ExternalTimeSeriesRecord timeSeriesRecord, List<NetcdfStorageForecastMetaDataRecord> result) {
        // Empty results are not cached, so a later identical request searches again.
        if (result.isEmpty()) {
            return;
        }

        NetcdfStorageForecastCacheKey cacheKey = new NetcdfStorageForecastCacheKey(moduleInstanceId,
            sourceIds, externalStorageId, timeSeriesRecord.getParameterId(), timeSeriesRecord.getEnsembleId());
        // Example: records R1 listing {A, B} and R2 listing {B} store the set {R1, R2} under both
        // A and B. A later request for A is then answered with R2 as well, even though R2 does not
        // list A.
        Set<String> locationIds = new HashSet<>();
        result.forEach(record -> locationIds.addAll(record.getLocationIds()));
        HashSet<NetcdfStorageForecastMetaDataRecord> recordSet = new HashSet<>(result);
        locationIds.forEach(locationId -> {
            getElasticSearchCache().addNetcdfStorageRecordsToCache(cacheKey, locationId, period, recordSet);
        });
    }

    /**
     * Finds external forecast metadata records for an area whose externalForecastTime lies in the
     * given range and whose sourceId is one of the given ids, using page size 10000. There is no
     * cache here.
     */
    @Override
    public List<ExternalForecastMetaDataRecord> getExternalForecastMetaDataRecordFromOpenArchive(
        String areaId, long fromTime, long toTime, Set<String> sourceIds) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("externalForecastTime", fromTime, toTime);
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("externalforecastmetadata", 10000).build();

        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            ExternalForecastMetaDataRecord.class);

    }

    /**
     * Finds forecast NetCDF storage records for an area by time span and source ids, with page
     * size 1000. The times are wrapped in a Period for the startTime and endTime filter.
     */
    @Override
    public List<NetcdfStorageForecastMetaDataRecord> getExternalForecastMetaDataRecordFromNetcdfStorage(
        String areaId, long fromTime, long toTime, Set<String> sourceIds) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(new Period(fromTime, toTime), "startTime", "endTime");
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("forecast_netcdfstorage", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, NetcdfStorageForecastMetaDataRecord.class);
    }


    /**
     * Finds log file metadata for an area whose startTime and endTime span falls under the period
     * filter built from fromTime and toTime, with page size 1000.
     */
    @Override
    public List<LogFileMetaDataRecord> getLogMessagesMetaDataRecords(String areaId, long fromTime, long toTime) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(new Period(fromTime, toTime), "startTime", "endTime");
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("logfilemetadata", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, LogFileMetaDataRecord.class);
    }

    /**
     * Fetches the simulated metadata record stored under one relative metadata file path. Any
     * count other than exactly one, including zero, throws a RuntimeException that states how many
     * records were found.
     */
    @Override
    public SimulatedMetaDataRecord getSimulatedMetaDataRecordFromOpenArchive(String relativePathMetaDataFile) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("relativePathMetaDataFile", relativePathMetaDataFile);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("simulatedmetadata", 1000).build();
        List<SimulatedMetaDataRecord> simulatedMetaDataRecords = CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient, SimulatedMetaDataRecord.class);
        if (simulatedMetaDataRecords.size() == 1) {
            return simulatedMetaDataRecords.get(0);
        }
        throw new RuntimeException("One record was expected but " + simulatedMetaDataRecords.size() + " were found");
    }

    /**
     * Finds the simulated run that holds a state for the given module instance and ensemble within
     * the period, or null when there is none.
     */
    @Override
    public SimulatedMetaDataRecord searchForStates(String moduleInstanceId, String ensembleId, Period period) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        List<CatalogueQuery.TermQuery> termQueries = List.of(
                new CatalogueQuery.TermQuery("moduleInstanceId", moduleInstanceId),
                new CatalogueQuery.TermQuery("ensembleId", ensembleId)
        );
        // The module instance and ensemble terms and the stateTime period are passed together to
        // the nested query on stateRecords.
        catalogueQuery.setNestedPeriodTermQuery(termQueries, period, "stateTime", "stateRecords");
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
                new ElasticRequestParameters.ElasticRequestParametersBuilder("simulatedmetadata", 10000);
        // Sorted on timeZero with a cap of one, so the search is limited to a single record; more
        // than one record is still treated as an error below.
        builder.setSortField("timeZero");
        builder.setMaxResultSize(1);
        ElasticRequestParameters elasticRequestParameters = builder.build();
        List<SimulatedMetaDataRecord> simulatedMetaDataRecords =
                CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                        httpClient, SimulatedMetaDataRecord.class);
        if (simulatedMetaDataRecords.size() > 1) {
            throw new RuntimeException("Unexpected amount of records were found");
        }
        return simulatedMetaDataRecords.size() == 1 ? simulatedMetaDataRecords.get(0) : null;
    }

    /**
     * Finds simulated metadata for an area by timeZero range and source ids. Optional filters add
     * must-exist fields, a what-if template and nested attribute pairs, and named fields can be
     * left out of the returned documents.
     */
    @Override
    public List<SimulatedMetaDataRecord> getSimulatedMetaDataRecordFromOpenArchive(String areaId, List<String> mustExistFields,
            long fromTimeZero, long toTimeZero, Set<String> sourceIds, String templateId, Map<String, String> filterAttributes,
            String[] excludedFields) {
        // filterAttributes is checked before any query is built; an empty map is accepted and adds
        // no attribute clauses.
        Arguments.require.notNull(filterAttributes);

        CatalogueQuery catalogueQuery = new CatalogueQuery();
        // A null or empty mustExistFields list adds no exists clauses; otherwise each field gets
        // its own clause.
        if (mustExistFields != null && !mustExistFields.isEmpty()) {
            mustExistFields.forEach(catalogueQuery::addMustExistsQuery);
        }
        catalogueQuery.addRangeQuery("timeZero", fromTimeZero, toTimeZero);
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);

        // A null templateId skips the scenario filter. Otherwise the templateId term is matched
        // inside the nested whatIfScenario object.
        if (templateId != null) {
            CatalogueQuery.NestedTermQuery nestedTemplateId = new CatalogueQuery.NestedTermQuery(
                "whatIfScenario",
                List.of(
                    new CatalogueQuery.TermQuery("templateId", templateId)
                )
            );
            catalogueQuery.addNestedQuery(nestedTemplateId);
        }
        addSearchAttributesToQuery(filterAttributes, catalogueQuery);
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("simulatedmetadata", 10000);
        // Without excluded fields the builder keeps its default field selection.
        if (excludedFields != null) {
            builder.setExcludedFields(excludedFields);
        }
        ElasticRequestParameters elasticRequestParameters = builder.build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient, SimulatedMetaDataRecord.class);
    }

    /**
     * Finds snapshot metadata for an area by startTime and endTime against the period, with page
     * size 1000.
     */
    @Override
    public List<SnapShotMetaDataRecord> getSnapShotMetaDataRecords(Period period, String areaId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("areaId", areaId);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("snapshot", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
            httpClient, SnapShotMetaDataRecord.class);
    }

    /**
     * Unlike the other area lookups, rating curves are selected by a range on dataSetCreationTime
     * rather than by a start and end time span.
     */
    @Override
    public List<RatingCurvesMetaDataRecord> getRatingCurvesMetaDataRecords(Period period, String areaId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("dataSetCreationTime", period.getStartTime(), period.getEndTime());
        catalogueQuery.addTermFilter("areaId", areaId);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("ratingcurvesmetadata", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            RatingCurvesMetaDataRecord.class);
    }

    /**
     * Finds edited data records for an area by the startTime and endTime period filter, with page
     * size 1000.
     */
    @Override
    public List<EditedDataMetaDataRecord> getDataEdits(Period period, String areaId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("edited_data", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, EditedDataMetaDataRecord.class);
    }

    /**
     * Finds configuration metadata for an area by the startTime and endTime period filter, with
     * page size 1000.
     */
    @Override
    public List<ConfigMetaDataRecord> getConfigMetaDataRecords(Period period, String areaId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("configmetadata", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            ConfigMetaDataRecord.class);
    }

    /**
     * Returns the timeZero of the product record that the timeZero sort puts first, restricted by
     * area, source ids and attribute pairs, with the search capped at one result.
     */
    @Override
    public long getMostRecentTimeZeroForProduct(
        String areaId,
        Set<String> sourceIds,
        Map<String, String> filterAttributes)
    {
        ElasticRequestParameters.ElasticRequestParametersBuilder builder = new ElasticRequestParameters
            .ElasticRequestParametersBuilder("productsmetadata", 1000);
        builder.setSortField("timeZero");
        builder.setMaxResultSize(1);
        ElasticRequestParameters elasticRequestParameters = builder.build();

        final CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);
        addSearchAttributesToQuery(filterAttributes, catalogueQuery);

        List<ProductsMetaDataRecord> records = CatalogueQueryExecutor.search(
            catalogueQuery, elasticRequestParameters, url.toString(), httpClient, ProductsMetaDataRecord.class);

        if (records.isEmpty()) {
            // Long.MIN_VALUE signals that no product matched; it is below any real time value, so
            // callers can compare against it.
            return Long.MIN_VALUE;
        }
        else if (records.size() == 1) {
            return records.get(0).getTimeZero();
        }
        else throw new CatalogueException("unexpected situation occurred,");
    }

    /**
     * Adds one nested query on attributes per map entry, each holding the key term and the value
     * term of that entry together. Example: {"a": "1", "b": "2"} adds two nested queries, one with
     * key a and value 1 and one with key b and value 2. An empty map adds nothing.
     */
    private static void addSearchAttributesToQuery(Map<String, String> filterAttributes, CatalogueQuery catalogueQuery) {
        filterAttributes.forEach((key, value) -> {
            ArrayList<CatalogueQuery.TermQuery> keyValueFilter = new ArrayList<>();
            keyValueFilter.add(new CatalogueQuery.TermQuery("key", key));
            keyValueFilter.add(new CatalogueQuery.TermQuery("value", value));
            catalogueQuery.addNestedQuery(new CatalogueQuery.NestedTermQuery("attributes", keyValueFilter));
        });
    }

    /**
     * Runs an aggregation on one field instead of a document search and returns the distinct
     * values the executor collects for it.
     */
    @Override
    public Set<String> getUniqueValues(final String fieldName) {
        CatalogueAggregationQuery aggregationQuery = new CatalogueAggregationQuery(fieldName);
        return CatalogueQueryExecutor.executeAggregationQuery(aggregationQuery, url.toString(), httpClient);
    }

    /**
     * Finds product metadata for an area, filtered by dataSetCreationTime range, timeZero range,
     * source ids and attribute pairs, sorted on dataSetCreationTime and capped at maxResultSize.
     */
    @Override
    public List<ProductsMetaDataRecord> getProductsMetaDataRecords(Period dataSetCreationPeriod, final String areaId,
                                                                   Period timeZeroPeriod, Map<String, String> filterAttributes, Set<String> sourceIds,
                                                                   int maxResultSize) {
        // Pages are at most 1000 documents: maxResultSize 250 uses pages of 250, while 5000 uses
        // pages of 1000 until 5000 results are collected.
        int pageSize = Math.min(maxResultSize, 1000);
        ElasticRequestParameters.ElasticRequestParametersBuilder builder = new ElasticRequestParameters
            .ElasticRequestParametersBuilder("productsmetadata", pageSize);
        builder.setSortField("dataSetCreationTime");
        builder.setMaxResultSize(maxResultSize);
        ElasticRequestParameters elasticRequestParameters = builder.build();

        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        addSearchAttributesToQuery(filterAttributes, catalogueQuery);
        catalogueQuery.addRangeQuery("dataSetCreationTime", dataSetCreationPeriod.getStartTime(), dataSetCreationPeriod.getEndTime());
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);
        catalogueQuery.addRangeQuery("timeZero", timeZeroPeriod.getStartTime(), timeZeroPeriod.getEndTime());

        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient, ProductsMetaDataRecord.class);
    }

    /**
     * Finds messages metadata for an area by the startTime and endTime period filter, with page
     * size 1000.
     */
    @Override
    public List<MessagesMetaDataRecord> getMessagesMetaDataRecords(Period period, String areaId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("areaId", areaId);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("messagesmetadata", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            MessagesMetaDataRecord.class);
    }

    /**
     * Finds observed NetCDF storage records for an area within the period whose sourceId is one of
     * the given ids, with page size 1000.
     */
    @Override
    public List<NetcdfStorageObservedMetaDataRecord> getObservedMetaDataRecordsFromNetcdfStorage(
        Period period, String areaId, Set<String> sourceIds) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observed_netcdfstorage", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            NetcdfStorageObservedMetaDataRecord.class);
    }

    /**
     * Finds observed metadata for an area by period and source ids, also requiring the
     * thresholdCrossings term to equal the given value.
     */
    @Override
    public List<ObservedMetaDataRecord> getObservedMetaDataRecordsFromOpenArchive(Period period,
                                                                                  String areaId, Set<String> sourceIds, String thresholdCrossings) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("thresholdCrossings", thresholdCrossings);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observedmetadata", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            ObservedMetaDataRecord.class);
    }

    /**
     * Reads every record of the NetCDF storage attribute index, using an empty query and page size
     * 10000, and flattens them into global attributes.
     */
    @Override
    public List<NetcdfStorageAttribute> getAllAttributesFromExternalStorage() {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdf_storage_attribute", 10000).build();

        return getNetcdfStorageAttributes(
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, NetcdfStorageAttributeRecord.class)
        );
    }

    /**
     * Turns each record's key and its values into one GLOBAL NetcdfStorageAttribute per value,
     * with null as the last argument. Example: key "k" with values [x, y] yields (k, x) and (k,
     * y). The HashSet drops duplicates as judged by NetcdfStorageAttribute.equals, and the
     * returned list follows the set's iteration order.
     */
    private static ArrayList<NetcdfStorageAttribute> getNetcdfStorageAttributes(List<NetcdfStorageAttributeRecord> records) {
        HashSet<NetcdfStorageAttribute> hashSet = new HashSet<>();
        records.forEach(
            netcdfStorageAttributeRecord -> netcdfStorageAttributeRecord.getValues().forEach(
                value -> hashSet.add(new NetcdfStorageAttribute(
                    netcdfStorageAttributeRecord.getKey(), value, NetcdfStorageAttribute.TYPE.GLOBAL, null))
            )
        );
        return new ArrayList<>(hashSet);
    }

    /**
     * Finds attribute records with the given key that belong to any of the given external
     * storages. The id list is turned into a set for the should query, so repeated ids collapse.
     */
    @Override
    public List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> externalStorageIds, String key) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermShouldQuery("externalStorageId", new HashSet<>(externalStorageIds));
        catalogueQuery.addTermFilter("key", key);
        return getNetcdfStorageAttributes(
            CatalogueQueryExecutor.search(catalogueQuery,
                new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdf_storage_attribute", 10000).build(), url.toString(),
                httpClient, NetcdfStorageAttributeRecord.class)
        );
    }

    /**
     * Collects the attributes of aggregated NetCDF storage records that match the given locations
     * and parameters and the attribute groups, optionally limited to one attribute key.
     */
    @Override
    public List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> locationIds, List<String> parameterIds, String key, List<SearchAttributes> searchAttributes) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        // Only locations given: any of them may match. Only parameters given: any of them may
        // match. Both empty: no location or parameter clause is added.
        if (!locationIds.isEmpty() && parameterIds.isEmpty()) {
            catalogueQuery.addTermShouldQuery("locationId", new HashSet<>(locationIds));
        }
        if (!parameterIds.isEmpty() && locationIds.isEmpty()) {
            catalogueQuery.addTermShouldQuery("parameterId", new HashSet<>(parameterIds));
        }
        // Both given: one location-and-parameter group per pair. Example: locations [A, B] and
        // parameters [P, Q, R] give six groups, A-P through B-R.
        if (!locationIds.isEmpty() && !parameterIds.isEmpty()) {
            ArrayList<CatalogueQuery.MultipleTermQuery> shouldTerms = new ArrayList<>();
            for (String locationId : locationIds) {
                for (String parameterId : parameterIds) {
                    ArrayList<CatalogueQuery.TermQuery> termQueries = new ArrayList<>();
                    termQueries.add(new CatalogueQuery.TermQuery("locationId", locationId));
                    termQueries.add(new CatalogueQuery.TermQuery("parameterId", parameterId));
                    shouldTerms.add(new CatalogueQuery.MultipleTermQuery(termQueries));
                }
            }
            catalogueQuery.addShouldMustMultipleTermQuery(new CatalogueQuery.ShouldMultipleTermQuery(shouldTerms));
        }
        addSearchAttributesToList(searchAttributes, catalogueQuery, false);

        // A non-null key keeps only records that have an attribute entry with that key. The
        // records still carry all their attributes, so the result is filtered by key again below.
        if (key != null) {
            CatalogueQuery.TermQuery attributeKeyQuery = new CatalogueQuery.TermQuery("key", key);
            CatalogueQuery.NestedTermQuery nestedQueryKey =
                new CatalogueQuery.NestedTermQuery("attributes", List.of(attributeKeyQuery));
            catalogueQuery.addNestedQuery(nestedQueryKey);
        }
        List<NetcdfStorageForecastAggregatedMetaDataRecord> aggregatedRecords =
            CatalogueQueryExecutor.search(catalogueQuery,
                new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdfstorage_aggregated", 10000).build(), url.toString(), httpClient,
                NetcdfStorageForecastAggregatedMetaDataRecord.class);
        Set<NetcdfStorageAttribute> set = new HashSet<>();
        // The attributes of all records are merged into one set, so an attribute shared by several
        // records appears once, as judged by its equals.
        aggregatedRecords.forEach(rec -> set.addAll(rec.getAttributes()));
        if (key == null) {
            return new ArrayList<>(set);
        }
        // Example: with key "units", a record holding attributes units and scale contributes only
        // its units attribute.
        return set.stream().filter(
                netcdfStorageAttribute -> netcdfStorageAttribute.getKey().equals(key))
            .collect(Collectors.toList());
    }


    /**
     * Maps each internal parameter id and location id of the observed records for one area and
     * source to the set of archive ids used for it.
     */
    @Override
    public ParameterLocationResponse parseLocationsAndParametersFromOpenArchive(
        Period period, String areaId, String sourceId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.addTermFilter("sourceId", sourceId);
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observedmetadata_seamless", 1000).build();
        List<ArchiveTimeSeriesRecord> observedMetaDataRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, ArchiveTimeSeriesRecord.class);
        Map<String, Set<String>> mapLocations = new HashMap<>();
        Map<String, Set<String>> mapParameters = new HashMap<>();
        for (ArchiveTimeSeriesRecord observedMetaDataRecord : observedMetaDataRecords) {
            String parameterId = observedMetaDataRecord.getParameterId();
            String apiParameterId = observedMetaDataRecord.getArchiveParameterId();
            // Several records may share a parameter id with different archive parameter ids, so
            // each id maps to a set of archive ids.
            mapParameters.computeIfAbsent(parameterId, k -> new HashSet<>());
            mapParameters.get(parameterId).add(apiParameterId);

            for (int i = 0; i < observedMetaDataRecord.getLocationId().size(); i++) {
                String locationId = observedMetaDataRecord.getLocationId().get(i);
                mapLocations.computeIfAbsent(locationId, m -> new HashSet<>());
                // An empty archive location list maps each location to itself; otherwise the
                // archive id is taken from the same position as the location. Example: locations
                // [L1, L2] with archive ids [X1, X2] map L2 to {X2}.
                String apiLocationId =
                    (observedMetaDataRecord.getArchiveLocationId().isEmpty() ? locationId :
                        observedMetaDataRecord.getArchiveLocationId().get(i));
                mapLocations.get(locationId).add(apiLocationId);
            }
        }
        return new ParameterLocationResponse(mapLocations, mapParameters);
    }

    /**
     * Reads the observed NetCDF storage records of one area and source within the period and
     * leaves it to NetcdfStorageParameterLocationsParser to pair up their locations and
     * parameters.
     */
    @Override
    public Box<Map<String, Set<String>>, Map<String, Set<String>>> parseLocationsAndParametersFromNetcdfStorage(
        Period period, String areaId, String sourceId) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("areaId", areaId);
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("sourceId", sourceId);
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observed_netcdfstorage", 100);
        // Only the three fields the parser reads are requested, which keeps each returned document
        // small; pages hold 100 records.
        builder.setRequiredField(new String[]{"locationIds", "parameterId", "externalStorageId"});
        ElasticRequestParameters elasticRequestParameters = builder.build();
        List<NetcdfStorageObservedMetaDataRecord> observedMetaDataRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
                httpClient, NetcdfStorageObservedMetaDataRecord.class);
        return NetcdfStorageParameterLocationsParser.parse(observedMetaDataRecords);
    }

    /**
     * Finds observed seamless metadata overlapping the period for any of a group of time series,
     * sorted on startTime with page size 1000.
     */
    @Override
    public List<ArchiveTimeSeriesRecord> getObservedMetaDataRecordsFromOpenArchive(Period period,
                                                                                   List<TimeSeriesRecord> timeSeriesInGroup) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        addShouldQueryForTimeSeries(timeSeriesInGroup, catalogueQuery);
        // The guard keeps the message string from being built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Start searching for observed data in period:" + period + " and " + timeSeriesInGroup.size() + " time series");
        }
        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observedmetadata_seamless", 1000);
        builder.setSortField("startTime");
        ElasticRequestParameters parameters = builder.build();

        return CatalogueQueryExecutor.search(catalogueQuery, parameters, url.toString(), httpClient,
            ArchiveTimeSeriesRecord.class);
    }

    /**
     * Finds observed NetCDF storage records of one external storage, module instance and source
     * set within the period. Each given time series adds a group of its location, parameter and
     * ensemble terms, and all groups are added as one should clause.
     */
    @Override
    public List<NetcdfStorageObservedMetaDataRecord> getNetcdStorageObservedMetaDataRecords(
        String externalStorageId, String moduleInstanceId, Set<String> sourceIds,
        Period period, List<ExternalTimeSeriesRecord> timeSeriesRecords) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.setPeriodFilter(period, "startTime", "endTime");
        catalogueQuery.addTermFilter("moduleInstanceId", moduleInstanceId);
        catalogueQuery.addTermFilter("externalStorageId", externalStorageId);
        catalogueQuery.addTermShouldQuery("sourceId", sourceIds);
        ArrayList<CatalogueQuery.MultipleTermQuery> multipleTermQueries = new ArrayList<>();
        for (ExternalTimeSeriesRecord timeSeriesRecord : timeSeriesRecords) {
            ArrayList<CatalogueQuery.TermQuery> termQueries = new ArrayList<>();
            termQueries.add(new CatalogueQuery.TermQuery("locationIds", timeSeriesRecord.getLocationId()));
            termQueries.add(new CatalogueQuery.TermQuery("parameterId", timeSeriesRecord.getParameterId()));
            termQueries.add(new CatalogueQuery.TermQuery("ensembleId", timeSeriesRecord.getEnsembleId()));
            multipleTermQueries.add(new CatalogueQuery.MultipleTermQuery(termQueries));
        }
        catalogueQuery.addShouldMustMultipleTermQuery(new CatalogueQuery.ShouldMultipleTermQuery(multipleTermQueries));
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("observed_netcdfstorage", 10000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(),
            httpClient, NetcdfStorageObservedMetaDataRecord.class);
    }

    /**
     * Returns location records from a from-bound on elasticSearchRecordCreationTime, with page
     * size 1000.
     */
    @Override
    public List<LocationRecord> getLocations(long elasticSearchRecordCreationTime) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("location", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient, LocationRecord.class);
    }

    /**
     * Looks up one location alias. Zero hits and more than one hit both return null, so callers
     * cannot tell the two apart.
     */
    @Override
    public LocationAliasRecord getLocationAlias(String alias) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("alias", alias);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("location_alias", 100).build();
        List<LocationAliasRecord> aliasRecords =
            CatalogueQueryExecutor.search(catalogueQuery,
                elasticRequestParameters,
                url.toString(), httpClient, LocationAliasRecord.class);
        if (aliasRecords.size() == 1) {
            return aliasRecords.get(0);
        } else {
            return null;
        }
    }

    /**
     * Runs two searches: aggregated NetCDF storage records matching the attribute groups and
     * creation-time bound supply location ids, and getLocationRecords then fetches those locations
     * from the location index.
     */
    @Override
    public List<LocationRecord> getLocations(List<SearchAttributes> searchAttributes, long elasticSearchRecordCreationTime) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        addSearchAttributesToList(searchAttributes, catalogueQuery, false);
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdfstorage_aggregated", 1000).build();
        List<NetcdfStorageForecastAggregatedMetaDataRecord> aggregatedRecords =
            CatalogueQueryExecutor.search(catalogueQuery,
                elasticRequestParameters,
                url.toString(), httpClient,
                NetcdfStorageForecastAggregatedMetaDataRecord.class);
        return getLocationRecords(aggregatedRecords);
    }

    /**
     * Runs two searches: aggregated records for one location, filtered by attribute groups and
     * creation time, supply the distinct parameter ids, which are then fetched from the parameter
     * index.
     */
    @Override
    public List<ParameterRecord> getParametersFromExternalStorage(String locationId, List<SearchAttributes> externalStorageSearchAttributes, long elasticSearchRecordCreationTime) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("locationId", locationId);
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        addSearchAttributesToList(externalStorageSearchAttributes, catalogueQuery, false);

        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdfstorage_aggregated", 10000);
        // Only locationId and parameterId are requested from the aggregated index, since only the
        // parameter id is read from the result.
        builder.setRequiredField(new String[]{"locationId", "parameterId"});
        ElasticRequestParameters elasticRequestParameters = builder.build();
        List<NetcdfStorageForecastAggregatedMetaDataRecord> aggregatedRecords =
            CatalogueQueryExecutor.search(
                catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
                NetcdfStorageForecastAggregatedMetaDataRecord.class);

        // Returns early when nothing matches, so no parameter query is sent with an empty should
        // set.
        if (aggregatedRecords.isEmpty()) {
            return new ArrayList<>();
        }
        HashSet<String> parameterIds = new HashSet<>();
        aggregatedRecords.forEach(netcdfStorageForecastAggregatedMetaDataRecord ->
            parameterIds.add(netcdfStorageForecastAggregatedMetaDataRecord.getParameterId()));
        CatalogueQuery catalogueQueryParameterId = new CatalogueQuery();
        catalogueQueryParameterId.addTermShouldQuery("parameterId", parameterIds);
        ElasticRequestParameters elasticRequestParametersParameterId =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("parameter", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQueryParameterId, elasticRequestParametersParameterId, url.toString(), httpClient, ParameterRecord.class);
    }

    /**
     * Mirror of the parameter lookup: aggregated records for one parameter supply the location
     * ids, which getLocationRecords resolves to location records.
     */
    @Override
    public List<LocationRecord> getLocationsFromExternalStorage(String parameterId, List<SearchAttributes> externalStorageSearchAttributes, long elasticSearchRecordCreationTime) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("parameterId", parameterId);
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        addSearchAttributesToList(externalStorageSearchAttributes, catalogueQuery, false);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("netcdfstorage_aggregated", 10000).build();
        List<NetcdfStorageForecastAggregatedMetaDataRecord> aggregatedRecords =
            CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
                url.toString(), httpClient, NetcdfStorageForecastAggregatedMetaDataRecord.class);

        if (aggregatedRecords.isEmpty()) {
            return new ArrayList<>();
        }
        return getLocationRecords(aggregatedRecords);
    }

    /**
     * Each SearchAttributes group becomes one NestedMultipleSearchAttributes carrying the isMust
     * flag, with one nested attributes query per key and value pair in the group. Example: a group
     * {(a, 1), (b, 2)} becomes one entry holding two nested queries. An empty list adds nothing.
     */
    private static void addSearchAttributesToList(List<SearchAttributes> searchAttributes, CatalogueQuery catalogueQuery, boolean isMust) {
        searchAttributes.forEach(attributeGroup -> {
            ArrayList<CatalogueQuery.NestedTermQuery> nestedTermQueries = new ArrayList<>();
            attributeGroup.getSearchAttributeSet().forEach(searchAttribute -> {
                ArrayList<CatalogueQuery.TermQuery> termQueries = new ArrayList<>();
                termQueries.add(new CatalogueQuery.TermQuery("key", searchAttribute.getKey()));
                termQueries.add(new CatalogueQuery.TermQuery("value", searchAttribute.getValue()));
                nestedTermQueries.add(new CatalogueQuery.NestedTermQuery("attributes", termQueries));
            });
            catalogueQuery.addNestedSearchAttribute(new CatalogueQuery.NestedMultipleSearchAttributes(isMust, nestedTermQueries));
        });
    }

    /**
     * Collects the distinct location ids of the aggregated records and fetches their location
     * records with one should query and page size 1000. An empty input returns an empty list
     * without a search.
     */
    private List<LocationRecord> getLocationRecords(List<NetcdfStorageForecastAggregatedMetaDataRecord> aggregatedRecords) {
        if (aggregatedRecords.isEmpty()) {
            return new ArrayList<>();
        }
        HashSet<String> locationIds = new HashSet<>();
        aggregatedRecords.forEach(netcdfStorageForecastAggregatedMetaDataRecord -> locationIds.add(netcdfStorageForecastAggregatedMetaDataRecord.getLocationId()));
        CatalogueQuery locationIdQuery = new CatalogueQuery();
        locationIdQuery.addTermShouldQuery("locationId", locationIds);
        ElasticRequestParameters elasticRequestParametersLocationId =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("location", 1000).build();
        return CatalogueQueryExecutor.search(
            locationIdQuery, elasticRequestParametersLocationId, url.toString(),
            httpClient, LocationRecord.class);
    }

    /**
     * Returns module instance records from a from-bound on elasticSearchRecordCreationTime, with
     * page size 1000.
     */
    @Override
    public List<ModuleInstanceRecord> getModuleInstances(long elasticSearchRecordCreationTime) {
        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("moduleinstance", 1000).build();
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            ModuleInstanceRecord.class);
    }

    /**
     * Finds simulated forecast NetCDF storage records of one task run, narrowed by nested
     * attribute pairs, with page size 1000.
     */
    @Override
    public List<NetcdfStorageSimulatedForecastMetaDataRecord> getNetcdfStorageSimulatedForecastRecords(
        String taskRunId, Map<String, String> attributes) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("taskRunId", taskRunId);
        addSearchAttributesToQuery(attributes, catalogueQuery);

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("simulated_forecast_netcdfstorage", 1000).build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, NetcdfStorageSimulatedForecastMetaDataRecord.class);
    }

    /**
     * Finds forecast NetCDF storage records in a forecastTime range that match one attribute
     * group, sorted on forecastTime with page size 1000. Unlike the location-based variants, it
     * neither reads nor writes the cache.
     */
    @Override
    public List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(
        Period simulationPeriod, SearchAttributes attributes) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addRangeQuery("forecastTime", simulationPeriod.getStartTime(), simulationPeriod.getEndTime());
        final List<SearchAttributes> searchAttributesList = List.of(attributes);
        // The group is added with isMust true; every other caller of addSearchAttributesToList
        // passes false.
        addSearchAttributesToList(searchAttributesList, catalogueQuery, true);

        ElasticRequestParameters.ElasticRequestParametersBuilder builder =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("forecast_netcdfstorage", 1000);
        builder.setSortField("forecastTime");
        ElasticRequestParameters elasticRequestParameters = builder.build();
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters,
            url.toString(), httpClient, NetcdfStorageForecastMetaDataRecord.class);
    }

    /**
     * Returns parameter records from a from-bound on elasticSearchRecordCreationTime, with page
     * size 1000.
     */
    @Override
    public List<ParameterRecord> getParameters(long elasticSearchRecordCreationTime) {

        ElasticRequestParameters elasticRequestParameters =
            new ElasticRequestParameters.ElasticRequestParametersBuilder("parameter", 1000).build();

        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", elasticSearchRecordCreationTime);
        return CatalogueQueryExecutor.search(catalogueQuery, elasticRequestParameters, url.toString(), httpClient,
            ParameterRecord.class);
    }

    /**
     * Reads the flag that isCatalogueRunning sets on a failed connection. The flag lives in this
     * thread's cache, so it reports only this thread's probes since the cache was last created,
     * and dispose or clearCache reset it.
     */
    @Override
    public boolean wasCatalogueDisconnectedDuringCurrentRun() {
        return getElasticSearchCache().isCatalogueIsNotAvailable();
    }

    /**
     * Probes the base URL with the provider's headers. It returns true only for an HTTP 200
     * answer, and returns false for any other status code or when the connection fails.
     */
    @Override
    public boolean isCatalogueRunning() {
        try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            HttpHeaders httpHeaders = httpHeadersProvider.getHttpHeaders();
            // Every value of a header is set in turn with setRequestProperty, which replaces
            // rather than appends, so for a header with several values the last one is the one
            // sent.
            for (String key : httpHeaders.map().keySet()) {
                for (String headerValue : httpHeaders.map().get(key)) {
                    connection.setRequestProperty(key, headerValue);
                }
            }
            // Only the connect timeout is set, at 1000 milliseconds, which bounds how long opening
            // the connection may take.
            connection.setConnectTimeout(1000);
            try {
                // getResponseCode sends the request and waits for the status line; the finally
                // block releases the connection whatever the outcome.
                int responseCode = connection.getResponseCode();
                return responseCode == HttpURLConnection.HTTP_OK;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (Exception exception) {
            // Any exception marks this thread's cache as disconnected before returning false. A
            // non-200 answer returns false without setting the flag.
            getElasticSearchCache().setCatalogueIsNotAvailable(true);
            log.debug("Failed to connect to the catalogue using protocol {}, host {} and port {}", url.getProtocol(),
                    url.getHost(), url.getPort());
            log.debug(exception);
            return false;
        }

    }
}
