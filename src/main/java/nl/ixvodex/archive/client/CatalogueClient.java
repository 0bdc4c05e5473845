/*
 * Declares the searches a catalogue back end can answer: forecast, simulated and observed
 * metadata, logs, snapshots, products, locations and parameters. Each method is a default, so an
 * implementation overrides only the queries it supports, and the others answer as if nothing
 * matched. The defaults differ in kind: some return a new mutable ArrayList, others an immutable
 * empty collection from Collections, some return null and one returns Long.MIN_VALUE. Callers must
 * therefore check each method's default before adding to a result or dereferencing it.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.config.ConfigMetaDataRecord;
import nl.ixvodex.archive.util.metadata.editeddata.EditedDataMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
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
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

/**
 * Used to perform searches in a catalogue. All methods have defaults returning empty results.
 */
public interface CatalogueClient {
    /**
     * The default does nothing, so any implementation can be disposed without a type check.
     */
    default void dispose() {
    }

    /**
     * Declares Exception even though the default never throws, so callers must still catch or
     * declare it; the returned set is immutable.
     */
    default Set<String> getAttributeValues(String attributeKey) throws Exception {
        return Collections.emptySet();
    }

    /**
     * The default does nothing; implementations without a cache need not override it.
     */
    default void clearCache() {
    }

    /**
     * Returns a fresh ArrayList that callers may add to; maxResults has no effect in the default.
     */
    default List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(Period period,
                                                                                              String moduleInstanceId,
                                                                                              String externalStorageId, Set<String> sourceIds,
                                                                                              ExternalTimeSeriesRecord timeSeriesRecord, int maxResults) {
        return new ArrayList<>();
    }

    /**
     * The default returns an immutable set, so adding to it throws UnsupportedOperationException.
     */
    default Set<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(String moduleInstanceId,
                                                                                              String externalStorageId,
                                                                                              Set<String> sourceIds,
                                                                                              ExternalTimeSeriesRecord timeSeriesRecord,
                                                                                              long simulationTime) {
        return Collections.emptySet();

    }

    /**
     * Unlike the Period-first overload above, this default returns an immutable list.
     */
    default List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(Period simulationPeriod,
                                                                                              SearchAttributes attributes) {
        return Collections.emptyList();
    }


    /**
     * The default returns an immutable empty list.
     */
    default List<NetcdfStorageSimulatedForecastMetaDataRecord> getNetcdfStorageSimulatedForecastRecords(String taskRunId,
                                                                                                         Map<String, String> attributes) {
        return Collections.emptyList();
    }

    /**
     * The default returns a new mutable list regardless of how many timeSeriesRecords are passed.
     */
    default List<NetcdfStorageObservedMetaDataRecord> getNetcdStorageObservedMetaDataRecords(String externalStorageId, String moduleInstanceId,
                                                                                             Set<String> sourceIds, Period period, List<ExternalTimeSeriesRecord> timeSeriesRecords) {
        return new ArrayList<>();
    }


    /**
     * Both overloads return a fresh mutable list by default.
     */
    default List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(String taskRunId) {
        return new ArrayList<>();
    }

    default List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(Period period, TimeSeriesRecord timeSeriesRecord,
                                                                       int maxResults) {
        return new ArrayList<>();
    }

    /**
     * Returns a new mutable list; maxResults has no effect in the default.
     */
    default List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(Period period, TimeSeriesRecord timeSeriesRecord,
                                                                              int maxResults) {
        return new ArrayList<>();
    }

    /**
     * These three module-instance lookups default to an immutable empty set.
     */
    default Set<String> getModuleInstanceIdsForExternalHistoricalFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        return Collections.emptySet();
    }

    default Set<String> getModuleInstanceIdsForExternalForecastsFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        return Collections.emptySet();
    }

    default Set<String> getModuleInstanceIdsForSimulatedForecastsFromOpenArchive(Period period, TimeSeriesRecord timeSeriesRecord) {
        return Collections.emptySet();
    }

    /**
     * Returns a new mutable list whatever simulationTime is given.
     */
    default List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(TimeSeriesRecord timeSeriesRecord, long simulationTime) {
        return new ArrayList<>();
    }


    /**
     * Returns a new mutable list; the time range and sourceIds are not used by the default.
     */
    default List<ExternalForecastMetaDataRecord> getExternalForecastMetaDataRecordFromOpenArchive(String areaId,
                                                                                                  long fromTime, long toTime,
                                                                                                  Set<String> sourceIds) {
        return new ArrayList<>();
    }

    default List<NetcdfStorageForecastMetaDataRecord> getExternalForecastMetaDataRecordFromNetcdfStorage(String areaId,
                                                                                                         long fromTime, long toTime,
                                                                                                         Set<String> sourceIds) {
        return new ArrayList<>();
    }


    /**
     * Returns null rather than an empty record, so callers must check for null; the list overload
     * below returns an empty list instead.
     */
    default SimulatedMetaDataRecord getSimulatedMetaDataRecordFromOpenArchive(String relativePathMetaDataFile) {
        return null;
    }

    /**
     * The default returns a new mutable list and uses none of the filter arguments.
     */
    default List<SimulatedMetaDataRecord> getSimulatedMetaDataRecordFromOpenArchive(String areaId, List<String> mustExistFields,
                                                                                     long fromTimeZero, long toTimeZero,
                                                                                     Set<String> sourceIds, String templateId, Map<String,
            String> filterAttributes, String[] excludedFields) {
        return new ArrayList<>();
    }


    /**
     * Returns null by default, so a caller must treat null as no matching record.
     */
    default SimulatedMetaDataRecord searchForStates(String moduleInstanceId, String ensembleId, Period period) {
        return null;
    }

    /**
     * The log, snapshot, rating-curve, edit and config queries all default to a new mutable list.
     */
    default List<LogFileMetaDataRecord> getLogMessagesMetaDataRecords(String areaId, long fromTime, long toTime) {
        return new ArrayList<>();
    }

    default List<SnapShotMetaDataRecord> getSnapShotMetaDataRecords(Period period, String areaId) {
        return new ArrayList<>();
    }

    default List<RatingCurvesMetaDataRecord> getRatingCurvesMetaDataRecords(Period period, String areaId) {
        return new ArrayList<>();
    }


    default List<EditedDataMetaDataRecord> getDataEdits(Period period, String areaId) {
        return new ArrayList<>();
    }

    default List<ConfigMetaDataRecord> getConfigMetaDataRecords(Period period, String areaId) {
        return new ArrayList<>();
    }

    /**
     * Long.MIN_VALUE marks no result; it sorts before any real time, so a caller taking the latest
     * value is not misled by it.
     */
    default long getMostRecentTimeZeroForProduct(String areaId, Set<String> sourceIds, Map<String, String> filterAttributes){
        return Long.MIN_VALUE;
    }

    /**
     * Returns an immutable empty set.
     */
    default Set<String> getUniqueValues(String fieldName) {
        return Collections.emptySet();
    }

    /**
     * Returns a new mutable list; maxResultSize has no effect in the default.
     */
    default List<ProductsMetaDataRecord> getProductsMetaDataRecords(Period dataSetCreationPeriod, String areaId, Period timeZeroPeriod,
                                                                     Map<String, String> filterAttributes, Set<String> sourceIds, int maxResultSize) {
        return new ArrayList<>();
    }

    /**
     * Returns a new mutable list.
     */
    default List<MessagesMetaDataRecord> getMessagesMetaDataRecords(Period period, String areaId) {
        return new ArrayList<>();
    }

    /**
     * Returns a new mutable list whatever thresholdCrossings is given.
     */
    default List<ObservedMetaDataRecord> getObservedMetaDataRecordsFromOpenArchive(Period period, String areaId,
                                                                                    Set<String> sourceIds,
                                                                                    String thresholdCrossings) {
        return new ArrayList<>();
    }

    default List<NetcdfStorageObservedMetaDataRecord> getObservedMetaDataRecordsFromNetcdfStorage(Period period, String areaId,
                                                                                                    Set<String> sourceIds) {
        return new ArrayList<>();
    }


    /**
     * Returns null, not an empty response, so callers must check for null before reading it.
     */
    default ParameterLocationResponse parseLocationsAndParametersFromOpenArchive(Period period,
                                                                                   String areaId,
                                                                                   String sourceId) {
        return null;
    }

    /**
     * Returns null rather than an empty Box.
     */
    default Box<Map<String, Set<String>>, Map<String, Set<String>>> parseLocationsAndParametersFromNetcdfStorage(Period period,
                                                                                                                  String areaId,
                                                                                                                  String sourceId) {
        return null;
    }

    /**
     * The three attribute queries default to an immutable empty list.
     */
    default List<NetcdfStorageAttribute> getAllAttributesFromExternalStorage() {
        return Collections.emptyList();
    }

    default List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> externalStorageIds, String key) {
        return Collections.emptyList();
    }

    default List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> locationIds, List<String> parameterIds,
                                                                           String key,
                                                                           List<SearchAttributes> searchAttributes) {
        return Collections.emptyList();

    }

    /**
     * Returns a new mutable list, however many records timeSeriesInGroup holds.
     */
    default List<ArchiveTimeSeriesRecord> getObservedMetaDataRecordsFromOpenArchive(Period period, List<TimeSeriesRecord> timeSeriesInGroup) {
        return new ArrayList<>();
    }

    /**
     * By default the catalogue reports no disconnection and, below, that it is running, so callers
     * that depend on these checks keep going.
     */
    default boolean wasCatalogueDisconnectedDuringCurrentRun() {return false;}

    default boolean isCatalogueRunning() {
        return true;
    }

    /**
     * The location, parameter and module-instance queries from here on all default to a new
     * mutable list; their time argument has no effect in the default.
     */
    default List<LocationRecord> getLocations(long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }

    /**
     * Returns null when no implementation resolves the alias.
     */
    default LocationAliasRecord getLocationAlias(String alias) {
        return null;
    }

    default List<LocationRecord> getLocations(List<SearchAttributes> searchAttributes, long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }

    default List<LocationRecord> getLocationsFromExternalStorage(String parameterId, List<SearchAttributes> searchAttributes, long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }

    default List<ParameterRecord> getParametersFromExternalStorage(String locationId, List<SearchAttributes> searchAttributes, long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }

    default List<ParameterRecord> getParameters(long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }

    default List<ModuleInstanceRecord> getModuleInstances(long elasticSearchRecordCreationTime) {
        return new ArrayList<>();
    }
}
