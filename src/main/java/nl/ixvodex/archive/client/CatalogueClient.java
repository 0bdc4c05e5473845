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
    default void dispose() {
    }

    default Set<String> getAttributeValues(String fieldName) throws Exception {
        return Collections.emptySet();
    }

    default void clearCache() {
    }

    default List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(Period forecastPeriod,
                                                                                              String locationToBeSearchedId,
                                                                                              String targetTimeSeriesId, Set<String> selectedExternalForecasts,
                                                                                              ExternalTimeSeriesRecord timeSeriesRecord, int minimumRequiredTimesteps) {
        return new ArrayList<>();
    }

    default Set<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(String locationToBeSearchedId,
                                                                                              String targetTimeSeriesId,
                                                                                              Set<String> selectedExternalForecasts,
                                                                                              ExternalTimeSeriesRecord timeSeriesRecord,
                                                                                              long timeZeroTime) {
        return Collections.emptySet();

    }

    default List<NetcdfStorageForecastMetaDataRecord> getExternalNetcdfStorageForecastRecords(Period queryPeriod,
                                                                                              SearchAttributes dataFilter) {
        return Collections.emptyList();
    }


    default List<NetcdfStorageSimulatedForecastMetaDataRecord> getNetcdfStorageSimulatedForecastRecords(String locationId,
                                                                                                         Map<String, String> simulationAttributes) {
        return Collections.emptyList();
    }

    default List<NetcdfStorageObservedMetaDataRecord> getNetcdStorageObservedMetaDataRecords(String locationIdToBeSearched, String terSeriesId,
                                                                                             Set<String> selectedExternalLocalDataSources, Period period, List<ExternalTimeSeriesRecord> metaDatarecords) {
        return new ArrayList<>();
    }


    default List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(String locationId) {
        return new ArrayList<>();
    }

    default List<ArchiveTimeSeriesRecord> getSimulatedMetaDataRecords(Period queryPeriod, TimeSeriesRecord timeSeriesRecord,
                                                                       int minimumRequiredTimesteps) {
        return new ArrayList<>();
    }

    default List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(Period queryPeriod, TimeSeriesRecord timeSeriesRecord,
                                                                              int minimumRequiredTimesteps) {
        return new ArrayList<>();
    }

    default Set<String> getModuleInstanceIdsForExternalHistoricalFromOpenArchive(Period analysisPeriod, TimeSeriesRecord componentLocation) {
        return Collections.emptySet();
    }

    default Set<String> getModuleInstanceIdsForExternalForecastsFromOpenArchive(Period importPeriod, TimeSeriesRecord componentLocation) {
        return Collections.emptySet();
    }

    default Set<String> getModuleInstanceIdsForSimulatedForecastsFromOpenArchive(Period importPeriod, TimeSeriesRecord componentLocation) {
        return Collections.emptySet();
    }

    default List<ArchiveTimeSeriesRecord> getExternalForecastMetaDataRecords(TimeSeriesRecord timeSeriesRecord, long timeZeroTime) {
        return new ArrayList<>();
    }


    default List<ExternalForecastMetaDataRecord> getExternalForecastMetaDataRecordFromOpenArchive(String locationToBeSearchedId,
                                                                                                  long startTime, long endTime,
                                                                                                  Set<String> selectedExternalForecasts) {
        return new ArrayList<>();
    }

    default List<NetcdfStorageForecastMetaDataRecord> getExternalForecastMetaDataRecordFromNetcdfStorage(String locationToBeSearchedId,
                                                                                                         long startTime, long endTime,
                                                                                                         Set<String> selectedExternalForecasts) {
        return new ArrayList<>();
    }


    default SimulatedMetaDataRecord getSimulatedMetaDataRecordFromOpenArchive(String id) {
        return null;
    }

    default List<SimulatedMetaDataRecord> getSimulatedMetaDataRecordFromOpenArchive(String locationId, List<String> parameterIds,
                                                                                     long minTimeZero, long maxTimeZero,
                                                                                     Set<String> modulesIds, String modType, Map<String,
            String> extraAttributes, String[] commaSeparatedIds) {
        return new ArrayList<>();
    }


    default SimulatedMetaDataRecord searchForStates(String componentId, String coldStateModTypeId, Period oldestTimeZero) {
        return null;
    }

    default List<LogFileMetaDataRecord> getLogMessagesMetaDataRecords(String locationId, long from, long to) {
        return new ArrayList<>();
    }

    default List<SnapShotMetaDataRecord> getSnapShotMetaDataRecords(Period dataPeriod, String locationId) {
        return new ArrayList<>();
    }

    default List<RatingCurvesMetaDataRecord> getRatingCurvesMetaDataRecords(Period fromTo, String subLocationIds) {
        return new ArrayList<>();
    }


    default List<EditedDataMetaDataRecord> getDataEdits(Period requestPeriod, String timeSeriesId) {
        return new ArrayList<>();
    }

    default List<ConfigMetaDataRecord> getConfigMetaDataRecords(Period period, String filename) {
        return new ArrayList<>();
    }

    default long getMostRecentTimeZeroForProduct(String productId, Set<String> modulesAdapterIds, Map<String, String> searchAttributes){
        return Long.MIN_VALUE;
    }

    default Set<String> getUniqueValues(String aggregationField) {
        return Collections.emptySet();
    }

    default List<ProductsMetaDataRecord> getProductsMetaDataRecords(Period dataPeriod, String locationId, Period periodOfExistence,
                                                                     Map<String, String> otherAttributes, Set<String> modulesInstanceIds, int timeZeroCount) {
        return new ArrayList<>();
    }

    default List<MessagesMetaDataRecord> getMessagesMetaDataRecords(Period queryPeriod, String filterValue) {
        return new ArrayList<>();
    }

    default List<ObservedMetaDataRecord> getObservedMetaDataRecordsFromOpenArchive(Period importPeriod, String locationId,
                                                                                    Set<String> selectedExternalLocalDataSources,
                                                                                    String targetTimeSeriesId) {
        return new ArrayList<>();
    }

    default List<NetcdfStorageObservedMetaDataRecord> getObservedMetaDataRecordsFromNetcdfStorage(Period importPeriod, String locationToBeSearchedId,
                                                                                                    Set<String> selectedExternalForecasts) {
        return new ArrayList<>();
    }


    default ParameterLocationResponse parseLocationsAndParametersFromOpenArchive(Period queryPeriod,
                                                                                   String targetLocationwildcardPattern,
                                                                                   String targetTimeSeriesWildcardPattern) {
        return null;
    }

    default Box<Map<String, Set<String>>, Map<String, Set<String>>> parseLocationsAndParametersFromNetcdfStorage(Period queryPeriod,
                                                                                                                  String locationId,
                                                                                                                  String parameterId) {
        return null;
    }

    default List<NetcdfStorageAttribute> getAllAttributesFromExternalStorage() {
        return Collections.emptyList();
    }

    default List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> customAttributes, String filterString) {
        return Collections.emptyList();
    }

    default List<NetcdfStorageAttribute> getAttributesFromExternalStorage(List<String> attributeKeys, List<String> values,
                                                                           String qualifierId,
                                                                           List<SearchAttributes> searchAttributesList) {
        return Collections.emptyList();

    }

    default List<ArchiveTimeSeriesRecord> getObservedMetaDataRecordsFromOpenArchive(Period importPeriod, List<TimeSeriesRecord> componentLocation) {
        return new ArrayList<>();
    }

    default boolean wasCatalogueDisconnectedDuringCurrentRun() {return false;}

    default boolean isCatalogueRunning() {
        return true;
    }

    default List<LocationRecord> getLocations(long timeZero) {
        return new ArrayList<>();
    }

    default LocationAliasRecord getLocationAlias(String geoDatumOffset) {
        return null;
    }

    default List<LocationRecord> getLocations(List<SearchAttributes> searchAttributesList, long timeZero) {
        return new ArrayList<>();
    }

    default List<LocationRecord> getLocationsFromExternalStorage(String moduleInstanceOrQualifier, List<SearchAttributes> searchAttributes, long timeZero) {
        return new ArrayList<>();
    }

    default List<ParameterRecord> getParametersFromExternalStorage(String moduleInstanceOrQualifier, List<SearchAttributes> searchAttributes, long timeZero) {
        return new ArrayList<>();
    }

    default List<ParameterRecord> getParameters(long timeZero) {
        return new ArrayList<>();
    }

    default List<ModuleInstanceRecord> getModuleInstances(long timeZero) {
        return new ArrayList<>();
    }
}
