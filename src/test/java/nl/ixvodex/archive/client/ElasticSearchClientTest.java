/*
 * Indexes a fixed set of small documents into a shared search server once, then checks the
 * ElasticSearchClient query methods against the records each should find. indexDocuments creates
 * the indices, fills the static bulk buffer through add and the document builders, and posts it in
 * one request. Only then does it build the static client, so all tests read the same data and none
 * may change it. Results are compared in the client's own order where that order is asserted, or
 * as sorted ids where only membership matters. Ids such as L1, P1, M1, S1, A and ES1 recur across
 * indices, so one query can be traced through several kinds of document.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.indeces.Indices;
import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaDataRecord;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaDataRecord;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ExternalTimeSeriesRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.fews.common.http.HttpHeadersProvider;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import searchserver.SearchServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ElasticSearchClient against a real search server node (stubs/searchserver), with documents shaped as the records.
 * Every index of Indices gets the mapping of index.json; times are T plus whole hours.
 */
class ElasticSearchClientTest {

    /**
     * T is a fixed epoch in milliseconds and H one hour, so T + 5 * H is five hours after T.
     */
    private static final long T = 1_700_000_000_000L, H = 3_600_000L;
    /**
     * Supplies an empty set of headers; the always-true filter is required by HttpHeaders.of.
     */
    private static final HttpHeadersProvider HEADERS = () -> HttpHeaders.of(Map.of(), (k, v) -> true);
    /**
     * Query series L1/P1 and L3/P2; the ts helper fills the remaining fields with fixed values.
     */
    private static final TimeSeriesRecord L1P1 = ts("L1", "P1"), L3P2 = ts("L3", "P2");
    /**
     * External-storage form of the L1/P1 series with ensemble main, used by the NetCDF storage
     * queries.
     */
    private static final ExternalTimeSeriesRecord EL1P1 = new ExternalTimeSeriesRecord("L1", "P1", "main", "none");
    /**
     * Collects the action and document lines from every add call; indexDocuments posts it once,
     * after all documents are added.
     */
    private static final StringBuilder bulk = new StringBuilder();
    /**
     * Created only after the bulk post has succeeded; all tests share it.
     */
    private static ElasticSearchClient<?> client;

    @BeforeAll
    static void indexDocuments() throws Exception {
        // Paths are appended after a slash, so the base URL is used without a trailing one.
        String base = SearchServer.shared();
        String mapping = new String(ElasticSearchClientTest.class.getResourceAsStream("index.json").readAllBytes());
        // Each public field of Indices whose type is String is taken as an index name;
        // field.get(null) reads the static value.
        for (Field field : Indices.class.getFields()) {
            if (field.getType() == String.class) send("PUT", base + "/" + field.get(null), mapping);
        }
        // seamless time series
        add("simulatedmetadata_seamless", series("ss1", T, List.of("L1", "L2"), List.of("M1"), "P1", "taskRunId", "run1"),
            series("ss2", T + H, List.of("L3"), List.of("M1"), "P2", "taskRunId", "run1"),
            series("ss3", T + 2 * H, List.of("L2", "L1"), List.of("M2", "M3"), "P1", "taskRunId", "run2"),
            series("ss4", T + 5 * H, List.of("L1"), List.of("M4"), "P1", "taskRunId", "run3"));
        // 120 hourly forecasts, ef0 to ef119, for L1/P1, with M1 for even i and M2 for odd i.
        for (int i = 0; i < 120; i++) {
            add("externalforecastmetadata_seamless", series("ef" + i, T + i * H, List.of("L1"), List.of(i % 2 == 0 ? "M1" : "M2"), "P1"));
        }
        // Observed series keep forecastTime 0 and carry their own startTime and endTime.
        // archiveLocationId lists ids in the order of locationId, so os1 pairs L1 with a1 and L2
        // with a2.
        add("observedmetadata_seamless",
            series("os1", 0, List.of("L1", "L2"), List.of("M1"), "P1", "archiveLocationId", List.of("a1", "a2"), "archiveParameterId", "ap1", "areaId", "A", "sourceId", "S1", "startTime", T, "endTime", T + 10 * H),
            series("os2", 0, List.of("L1"), List.of("M5"), "P1", "archiveLocationId", List.of("a1b"), "archiveParameterId", "ap1b", "areaId", "A", "sourceId", "S1", "startTime", T + 20 * H, "endTime", T + 30 * H),
            series("os3", 0, List.of("L3"), List.of("M1"), "P2", "archiveParameterId", "ap2", "areaId", "A", "sourceId", "S2", "startTime", T, "endTime", T + 10 * H),
            series("os4", 0, List.of("L1"), List.of("M6"), "P1", "archiveLocationId", List.of("a1"), "archiveParameterId", "ap1", "areaId", "B", "sourceId", "S1", "startTime", T, "endTime", T + 10 * H));
        // NetCDF storage
        add("forecast_netcdfstorage", storage("nf1", "ES1", T, List.of("L1", "L2"), "P1", "S1", "hres", "forecastTime", T, "moduleInstanceId", "M1"),
            storage("nf2", "ES1", T + H, List.of("L1"), "P1", "S2", "ens", "forecastTime", T + H, "moduleInstanceId", "M1"),
            storage("nf3", "ES1", T + 2 * H, List.of("L1"), "P1", "S3", "hres", "forecastTime", T + 2 * H, "moduleInstanceId", "M1"),
            storage("nf4", "ES2", T + H, List.of("L1"), "P2", "S1", "hres", "forecastTime", T + H, "moduleInstanceId", "M1", "areaId", "B"));
        // no2 is the only ES2 record, no3 starts at T + 20 * H, and no4 has source S2 with module
        // instance M2.
        add("observed_netcdfstorage", storage("no1", "ES1", T, List.of("L1", "L2"), "P1", "S1", "hres", "moduleInstanceId", "M1"),
            storage("no2", "ES2", T, List.of("L3"), "P2", "S1", "hres", "moduleInstanceId", "M1"),
            storage("no3", "ES1", T + 20 * H, List.of("L1"), "P1", "S1", "hres", "moduleInstanceId", "M1"),
            storage("no4", "ES1", T, List.of("L1"), "P1", "S2", "hres", "moduleInstanceId", "M2"));
        // Simulated forecast files carry a member attribute; only sf1 has both run1 and member 1.
        add("simulated_forecast_netcdfstorage", d("relativePathNetcdfFile", "sf1", "taskRunId", "run1", "attributes", List.of(d("key", "member", "value", "1"))),
            d("relativePathNetcdfFile", "sf2", "taskRunId", "run1", "attributes", List.of(d("key", "member", "value", "2"))),
            d("relativePathNetcdfFile", "sf3", "taskRunId", "run2", "attributes", List.of(d("key", "member", "value", "1"))));
        // Aggregated location and parameter records with source and model attributes; L3 has no
        // model and an older creation time, T - 10 * H.
        add("netcdfstorage_aggregated", d("locationId", "L1", "parameterId", "P1", "attributes", attributes("S1", "hres"), "elasticSearchRecordCreationTime", T),
            d("locationId", "L1", "parameterId", "P2", "attributes", attributes("S1", "ens"), "elasticSearchRecordCreationTime", T),
            d("locationId", "L2", "parameterId", "P1", "attributes", attributes("S2", "hres"), "elasticSearchRecordCreationTime", T),
            d("locationId", "L3", "parameterId", "P1", "attributes", attributes("S1", null), "elasticSearchRecordCreationTime", T - 10 * H));
        // Attribute values per external storage: ES1 has model hres and ens plus unit m, ES2 has
        // model eps.
        add("netcdf_storage_attribute", d("key", "model", "externalStorageId", "ES1", "values", List.of("hres", "ens")),
            d("key", "model", "externalStorageId", "ES2", "values", List.of("eps")), d("key", "unit", "externalStorageId", "ES1", "values", List.of("m")));
        // L3, and below P2 and M2, are created 30 hours before T; the other records are created at
        // T.
        add("location", d("locationId", "L1", "elasticSearchRecordCreationTime", T), d("locationId", "L2", "elasticSearchRecordCreationTime", T),
            d("locationId", "L3", "elasticSearchRecordCreationTime", T - 30 * H));
        add("parameter", d("parameterId", "P1", "elasticSearchRecordCreationTime", T), d("parameterId", "P2", "elasticSearchRecordCreationTime", T - 30 * H));
        add("moduleinstance", d("moduleInstanceId", "M1", "elasticSearchRecordCreationTime", T), d("moduleInstanceId", "M2", "elasticSearchRecordCreationTime", T - 30 * H));
        // Twelve aliases, alias1 to alias12, each mapping to the location with the same number.
        for (int i = 1; i <= 12; i++) add("location_alias", d("alias", "alias" + i, "locationId", "L" + i));
        // Attribute region with two values, plus an unrelated key other.
        add("attribute", d("key", "region", "value", List.of("north", "south")), d("key", "other", "value", List.of("x")));
        // per data type by area and period
        add("simulatedmetadata",
            simulated("sm1", "A", "S1", T, List.of("s1.zip"), T - H, "M1", "u1", "whatIfScenario", d("id", "w1", "templateId", "tpl1")),
            simulated("sm2", "A", "S1", T + H, List.of(), T, "M1", "u1"),
            simulated("sm3", "A", "S2", T + 2 * H, List.of("s3.zip"), T + H, "M2", "u2"),
            simulated("sm4", "B", "S1", T, List.of("s4.zip"), T + 10 * H, "M1", "u1"));
        // This index reuses the names ef1 to ef4 but is separate from the seamless ef0 to ef119;
        // ef4 lies ten hours after T and ef3 is in area B.
        add("externalforecastmetadata", d("relativePathMetaDataFile", "ef1", "areaId", "A", "sourceId", List.of("S1"), "externalForecastTime", T),
            d("relativePathMetaDataFile", "ef2", "areaId", "A", "sourceId", List.of("S2"), "externalForecastTime", T + H),
            d("relativePathMetaDataFile", "ef3", "areaId", "B", "sourceId", List.of("S1"), "externalForecastTime", T),
            d("relativePathMetaDataFile", "ef4", "areaId", "A", "sourceId", List.of("S1"), "externalForecastTime", T + 10 * H));
        // ob2 is the only record without threshold crossings; ob3 has source S2 and ob4 is in area
        // B.
        add("observedmetadata", observed("ob1", "A", "S1", List.of("h1")), observed("ob2", "A", "S1", List.of()),
            observed("ob3", "A", "S2", List.of("h1")), observed("ob4", "B", "S1", List.of("h1")));
        // Log files and rating curves get the same three records: x2 starts 20 hours after T and
        // x3 is in area B.
        for (String index : List.of("logfilemetadata", "ratingcurvesmetadata")) {
            add(index, period("x1", "A", T), period("x2", "A", T + 20 * H), period("x3", "B", T));
        }
        // pm3 is the only graph product; pm4 has source S2 and the latest time zero, T + 9 * H.
        add("productsmetadata", product("pm1", "S1", T, T + H, "map"), product("pm2", "S1", T + 2 * H, T + 3 * H, "map"),
            product("pm3", "S1", T + 5 * H, T + 6 * H, "graph"), product("pm4", "S2", T + 9 * H, T + 9 * H, "map"));
        // refresh=true makes the server expose the documents to search before it answers, so the
        // tests see them at once.
        String result = send("POST", base + "/_bulk?refresh=true", bulk.toString());
        // The bulk endpoint can answer 200 while single documents fail, so the per-item errors
        // flag is checked too.
        assertTrue(result.contains("\"errors\":false"), result);
        // The client is given the base URL with a trailing slash.
        client = new ElasticSearchClient<>(base + "/", HEADERS);
    }

    @Test
    void runningAttributeValuesAndUniqueValues() throws Exception {
        // Against the live node the catalogue is reported as running.
        assertTrue(client.isCatalogueRunning());
        // Values come from the attribute index: region holds north and south, and key other is not
        // included.
        assertEquals(Set.of("north", "south"), client.getAttributeValues("region"));
        // more than the server's default of 10 buckets
        assertEquals(12, client.getUniqueValues("alias").size());
        // Finding alias12 shows that the last of the twelve aliases was not cut off.
        assertTrue(client.getUniqueValues("alias").contains("alias12"));
        // Expected false for the shared client, which only talks to the live node.
        assertFalse(client.wasCatalogueDisconnectedDuringCurrentRun());
    }

    @Test
    void emptyResultAndServerDown() throws Exception {
        // No alias document named nobody exists, so the lookup gives null rather than an error.
        assertNull(client.getLocationAlias("nobody"));
        // Binding port 0 and closing the socket leaves a port that is most likely unused, so
        // requests to it fail to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ElasticSearchClient<?> down = new ElasticSearchClient<>("http://127.0.0.1:" + port, HEADERS);
        assertFalse(down.isCatalogueRunning());
        // After the failed check the client reports that the catalogue was disconnected.
        assertTrue(down.wasCatalogueDisconnectedDuringCurrentRun());
    }

    @Test
    void seamlessSimulated() {
        // run1 is the taskRunId of ss1 and ss2 only. In the window T to T + 3 * H below, only ss1
        // (at T) and ss3 (at T + 2 * H) hold L1 and P1; ss2 is L3/P2 and ss4 is at T + 5 * H.
        assertEquals(List.of("ss1", "ss2"), sorted(client.getSimulatedMetaDataRecords("run1"), ArchiveTimeSeriesRecord::getRelativePathNetcdfFile));
        // most recent first; the null module instance id is not searched for
        assertEquals(List.of("ss3", "ss1"), client.getSimulatedMetaDataRecords(new Period(T, T + 3 * H), L1P1, 10).stream()
            .map(ArchiveTimeSeriesRecord::getRelativePathNetcdfFile).collect(Collectors.toList()));
        // the same search answered from the cache
        assertEquals("ss3", client.getSimulatedMetaDataRecords(new Period(T, T + 3 * H), L1P1, 1).get(0).getRelativePathNetcdfFile());
        assertEquals(Set.of("M1", "M3"), client.getModuleInstanceIdsForSimulatedForecastsFromOpenArchive(new Period(T, T + 3 * H), L1P1));
    }

    @Test
    void seamlessExternalForecastsOverSeveralPages() {
        // Forecast time T + 5 * H is exactly i = 5, so only ef5 matches.
        assertEquals(List.of("ef5"), sorted(client.getExternalForecastMetaDataRecords(L1P1, T + 5 * H), ArchiveTimeSeriesRecord::getRelativePathNetcdfFile));
        // A limit of 1000 exceeds the 120 documents, so all of them come back.
        List<ArchiveTimeSeriesRecord> all = client.getExternalForecastMetaDataRecords(new Period(T, T + 200 * H), L1P1, 1000);
        assertEquals(120, all.size());
        // Most recent first: ef119, at T + 119 * H, leads the list.
        assertEquals(T + 119 * H, all.get(0).getForecastTime());
        // With a limit of one only the newest, ef119, remains.
        assertEquals(List.of("ef119"), sorted(client.getExternalForecastMetaDataRecords(new Period(T, T + 200 * H), L1P1, 1), ArchiveTimeSeriesRecord::getRelativePathNetcdfFile));
        // i = 0 to 3 fall in the window, giving M1 for the even values and M2 for the odd ones.
        assertEquals(Set.of("M1", "M2"), client.getModuleInstanceIdsForExternalForecastsFromOpenArchive(new Period(T, T + 3 * H), L1P1));
    }

    @Test
    void seamlessObserved() {
        // os1 (M1) and os4 (M6) cover T to T + 10 * H; os2 starts at T + 20 * H, after the window,
        // and os4's area B does not filter it out here.
        assertEquals(Set.of("M1", "M6"), client.getModuleInstanceIdsForExternalHistoricalFromOpenArchive(new Period(T, T + 5 * H), L1P1));
        // All four records match one of the two series between T and T + 25 * H.
        List<ArchiveTimeSeriesRecord> records = client.getObservedMetaDataRecordsFromOpenArchive(new Period(T, T + 25 * H), List.of(L1P1, L3P2));
        assertEquals(List.of("os1", "os2", "os3", "os4"), sorted(records, ArchiveTimeSeriesRecord::getRelativePathNetcdfFile));
        // The unsorted list starts with os2, the record with the latest start, T + 20 * H.
        assertEquals("os2", records.get(0).getRelativePathNetcdfFile());
        // Only os1 and os2 have area A and source S1; os3 (S2) and os4 (area B) add no ids.
        ParameterLocationResponse response = client.parseLocationsAndParametersFromOpenArchive(new Period(T, T + 25 * H), "A", "S1");
        // Archive ids are collected per location by position, merging a1 from os1 and a1b from os2
        // under L1.
        assertEquals(Map.of("L1", Set.of("a1", "a1b"), "L2", Set.of("a2")), response.getLocations());
        assertEquals(Map.of("P1", Set.of("ap1", "ap1b")), response.getParameters());
    }

    @Test
    void netcdfStorageForecasts() {
        // Of the ES1 records, only nf3 has source S3 and forecast time T + 2 * H.
        assertEquals(List.of("nf3"), sorted(client.getExternalNetcdfStorageForecastRecords("M1", "ES1", Set.of("S3"), EL1P1, T + 2 * H), r -> r.getRelativePathNetcdfFile()));
        // nf1 and nf2 match ES1, M1 and the two sources; most recent first puts nf2 (T + H) before
        // nf1 (T). nf4 belongs to ES2 and nf3 has source S3.
        assertEquals(List.of("nf2", "nf1"), client.getExternalNetcdfStorageForecastRecords(new Period(T, T + 5 * H), "M1", "ES1", Set.of("S1", "S2"), EL1P1, 10)
            .stream().map(r -> r.getRelativePathNetcdfFile()).collect(Collectors.toList()));
        // nf4 is left out by its area B override and nf3 by source S3. The attribute search after
        // this needs both model hres and sourceId S1, which only nf4 and nf1 carry, newest first.
        assertEquals(List.of("nf1", "nf2"), sorted(client.getExternalForecastMetaDataRecordFromNetcdfStorage("A", T, T + H, Set.of("S1", "S2")), r -> r.getRelativePathNetcdfFile()));
        // all attributes of the group must be present
        assertEquals(List.of("nf4", "nf1"), client.getExternalNetcdfStorageForecastRecords(new Period(T, T + 5 * H), search("model", "hres", "sourceId", "S1"))
            .stream().map(r -> r.getRelativePathNetcdfFile()).collect(Collectors.toList()));
        // sf2 is member 2 and sf3 is run2.
        assertEquals(List.of("sf1"), sorted(client.getNetcdfStorageSimulatedForecastRecords("run1", Map.of("member", "1")), r -> r.getRelativePathNetcdfFile()));
    }

    @Test
    void netcdfStorageObserved() {
        // The five hours from T exclude no3, which starts at T + 20 * H.
        Period period = new Period(T, T + 5 * H);
        // Area A with source S1 gives no1 and no2 across both storages; no4 has source S2.
        assertEquals(List.of("no1", "no2"), sorted(client.getObservedMetaDataRecordsFromNetcdfStorage(period, "A", Set.of("S1")), r -> r.getRelativePathNetcdfFile()));
        // Restricted to ES1 and M1 only no1 is left: no2, the L3/P2 series, is stored in ES2.
        assertEquals(List.of("no1"), sorted(client.getNetcdStorageObservedMetaDataRecords("ES1", "M1", Set.of("S1"), period,
            List.of(EL1P1, new ExternalTimeSeriesRecord("L3", "P2", "main", "none"))), r -> r.getRelativePathNetcdfFile()));
        // The only S2 record, no4, has module instance M2, so nothing matches M1.
        assertTrue(client.getNetcdStorageObservedMetaDataRecords("ES1", "M1", Set.of("S2"), period, List.of(EL1P1)).isEmpty());
        // Locations and parameters map to the external storages that hold them: L3 and P2 appear
        // only in ES2.
        Box<Map<String, Set<String>>, Map<String, Set<String>>> box = client.parseLocationsAndParametersFromNetcdfStorage(period, "A", "S1");
        assertEquals(Map.of("L1", Set.of("ES1"), "L2", Set.of("ES1"), "L3", Set.of("ES2")), box.getObject0());
        assertEquals(Map.of("P1", Set.of("ES1"), "P2", Set.of("ES2")), box.getObject1());
    }

    @Test
    void netcdfStorageAttributesLocationsParametersAndModuleInstances() {
        // Aggregated records of L1 with key model give hres from L1/P1 and ens from L1/P2.
        assertEquals(List.of("model=ens", "model=hres"), sorted(client.getAttributesFromExternalStorage(List.of("L1"), List.of(), "model", List.of()), ElasticSearchClientTest::pair));
        // With L1 or L2, P1 and a required sourceId S2, only the L2/P1 record matches, and with no
        // key all its attributes come back.
        assertEquals(List.of("model=hres", "sourceId=S2"), sorted(client.getAttributesFromExternalStorage(List.of("L1", "L2"), List.of("P1"), null,
            List.of(search("sourceId", "S2"))), ElasticSearchClientTest::pair));
        // Every value of every storage attribute document, flattened to key=value pairs.
        assertEquals(List.of("model=ens", "model=eps", "model=hres", "unit=m"), sorted(client.getAllAttributesFromExternalStorage(), ElasticSearchClientTest::pair));
        // ES1 with key model gives hres and ens; unit is another key and eps belongs to ES2.
        assertEquals(List.of("model=ens", "model=hres"), sorted(client.getAttributesFromExternalStorage(List.of("ES1"), "model"), ElasticSearchClientTest::pair));
        List<SearchAttributes> s1 = List.of(search("sourceId", "S1"));
        // Aggregated records with source S1 from T on give only L1, since L3's record is from T -
        // 10 * H.
        assertEquals(List.of("L1"), sorted(client.getLocations(s1, T), LocationRecord::getLocationId));
        // L1 has S1 records for both P1 and P2.
        assertEquals(List.of("P1", "P2"), sorted(client.getParametersFromExternalStorage("L1", s1, T), ParameterRecord::getParameterId));
        // Going back to T - 20 * H brings in L3's older record.
        assertEquals(List.of("L1", "L3"), sorted(client.getLocationsFromExternalStorage("P1", s1, T - 20 * H), LocationRecord::getLocationId));
        // Plain location records from T - H on leave out L3, created at T - 30 * H; P2 and M2 drop
        // out the same way below.
        assertEquals(List.of("L1", "L2"), sorted(client.getLocations(T - H), LocationRecord::getLocationId));
        assertEquals(List.of("P1"), sorted(client.getParameters(T - H), ParameterRecord::getParameterId));
        assertEquals(List.of("M1"), sorted(client.getModuleInstances(T - H), ModuleInstanceRecord::getModuleInstanceId));
        assertEquals("L3", client.getLocationAlias("alias3").getLocationId());
    }

    @Test
    void simulatedRecordsAndStates() {
        // The simulated helper sets taskRunId to run- plus the file name.
        assertEquals("run-sm2", client.getSimulatedMetaDataRecordFromOpenArchive("sm2").getTaskRunId());
        // sm1 and sm2 both have an M1 state within the period; sm2, whose state time T is the
        // later one, is expected. sm3's state is M2.
        assertEquals("sm2", client.searchForStates("M1", "main", new Period(T - 2 * H, T + 2 * H)).getRelativePathMetaDataFile());
        // every must-exist field must be there (sm2 has no states)
        assertEquals(List.of("sm1", "sm3"), sorted(client.getSimulatedMetaDataRecordFromOpenArchive("A", List.of("netcdfFiles", "states"), T - H, T + 3 * H,
            Set.of("S1", "S2"), null, Map.of(), null), SimulatedMetaDataRecord::getRelativePathMetaDataFile));
        // Template tpl1 occurs only in sm1's whatIfScenario, and u1 is its user attribute; the
        // assertions below expect the field named in the last argument to come back empty.
        List<SimulatedMetaDataRecord> whatIf = client.getSimulatedMetaDataRecordFromOpenArchive("A", null, T - H, T + 3 * H, null, "tpl1",
            Map.of("user", "u1"), new String[]{"stateRecords"});
        assertEquals(List.of("sm1"), sorted(whatIf, SimulatedMetaDataRecord::getRelativePathMetaDataFile));
        // sm1 was indexed with one state record, yet it comes back empty because stateRecords was
        // named in the last argument.
        assertTrue(whatIf.get(0).getStateRecords().isEmpty());
        // Naming attributes likewise gives an empty attribute list, although sm1 was indexed with
        // a user attribute.
        assertEquals(List.of(), client.getSimulatedMetaDataRecordFromOpenArchive("A", null, T - H, T + 3 * H, null, "tpl1",
            Map.of("user", "u1"), new String[]{"attributes"}).get(0).getAttributes());
    }

    @Test
    void recordsPerDataTypeByAreaAndPeriod() {
        Period period = new Period(T, T + 5 * H);
        List<String> x1 = List.of("x1");
        // x2 starts 20 hours after T and x3 is in area B, so only x1 remains.
        assertEquals(x1, sorted(client.getLogMessagesMetaDataRecords("A", T, T + 5 * H), LogFileMetaDataRecord::getRelativePathMetaDataFile));
        assertEquals(x1, sorted(client.getRatingCurvesMetaDataRecords(period, "A"), RatingCurvesMetaDataRecord::getRelativePathMetaDataFile));
        // ef4 at T + 10 * H lies after T + 2 * H, and ef3 is in area B.
        assertEquals(List.of("ef1", "ef2"), sorted(client.getExternalForecastMetaDataRecordFromOpenArchive("A", T, T + 2 * H, Set.of("S1", "S2")),
            ExternalForecastMetaDataRecord::getRelativePathMetaDataFile));
        // ob2 has no h1 crossing; ob3 has source S2 and ob4 is in area B.
        assertEquals(List.of("ob1"), sorted(client.getObservedMetaDataRecordsFromOpenArchive(period, "A", Set.of("S1"), "h1"), ObservedMetaDataRecord::getRelativePathMetaDataFile));
        // A null threshold drops the crossing filter, so ob2 is included.
        assertEquals(List.of("ob1", "ob2"), sorted(client.getObservedMetaDataRecordsFromOpenArchive(period, "A", Set.of("S1"), null), ObservedMetaDataRecord::getRelativePathMetaDataFile));
    }

    @Test
    void products() {
        // Among the map products of S1 the latest time zero is pm2's T + 2 * H; pm3 is later but
        // is a graph.
        assertEquals(T + 2 * H, client.getMostRecentTimeZeroForProduct("A", Set.of("S1"), Map.of("kind", "map")));
        Period period = new Period(T, T + 10 * H);
        // All three map products lie in the period and come newest time zero first: pm4, pm2, pm1.
        assertEquals(List.of("pm4", "pm2", "pm1"), client.getProductsMetaDataRecords(period, "A", period, Map.of("kind", "map"), Set.of("S1", "S2"), 10)
            .stream().map(ProductsMetaDataRecord::getRelativePathMetaDataFile).collect(Collectors.toList()));
    }

    /**
     * Location and parameter ids are each passed twice; the other arguments are fixed, including
     * the null in the fifth position.
     */
    private static TimeSeriesRecord ts(String locationId, String parameterId) {
        return new TimeSeriesRecord(locationId, locationId, parameterId, parameterId, null, "hour", "none", "main", "none", 0);
    }

    /**
     * Maps records to ids and sorts them, so lists compare regardless of the client's order;
     * duplicates are kept.
     */
    private static <R> List<String> sorted(Collection<R> records, Function<R, String> id) {
        return records.stream().map(id).sorted().collect(Collectors.toList());
    }

    /**
     * key=value text of a storage attribute, for example model=hres.
     */
    private static String pair(NetcdfStorageAttribute attribute) {
        return attribute.getKey() + "=" + attribute.getValue();
    }

    /**
     * Alternating keys and values become nested attribute records; search("model", "hres",
     * "sourceId", "S1") gives two. An odd count fails on keyValues[i + 1].
     */
    private static SearchAttributes search(String... keyValues) {
        Set<NestedAttributeRecord> set = new HashSet<>();
        for (int i = 0; i < keyValues.length; i += 2) set.add(new NestedAttributeRecord(keyValues[i], keyValues[i + 1]));
        return new SearchAttributes(set);
    }

    private static List<Map<String, Object>> attributes(String sourceId, String model) {
        // sourceId is always present and model only when given, so L3's aggregated record has no
        // model; the ArrayList is needed because List.of is immutable.
        List<Map<String, Object>> list = new ArrayList<>(List.of(d("key", "sourceId", "value", sourceId, "type", 0)));
        if (model != null) list.add(d("key", "model", "value", model, "type", 0));
        return list;
    }

    /**
     * Builds an insertion-ordered document from alternating String keys and values; a repeated key
     * keeps its last value, and a key that is not a String fails the cast.
     */
    private static Map<String, Object> d(Object... keyValues) {
        Map<String, Object> document = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) document.put((String) keyValues[i], keyValues[i + 1]);
        return document;
    }

    private static Map<String, Object> series(String file, long forecastTime, List<String> locations, List<String> moduleInstances,
                                              String parameterId, Object... more) {
        // Seamless series defaults: hour step, qualifier none and ensemble main.
        Map<String, Object> document = d("relativePathNetcdfFile", file, "forecastTime", forecastTime, "locationId", locations,
            "moduleInstanceId", moduleInstances, "parameterId", parameterId, "timeStepId", "hour", "qualifierIds", List.of("none"), "ensembleId", "main");
        // The varargs array more is passed on to d as is; its pairs override or add fields after
        // the defaults, as the observed series do with startTime and endTime.
        document.putAll(d(more));
        return document;
    }

    private static Map<String, Object> storage(String file, String storageId, long startTime, List<String> locations, String parameterId,
                                               String sourceId, String model, Object... more) {
        // Storage records span ten hours from startTime and default to area A, which nf4 replaces
        // through more; sourceId appears both as a field and inside attributes.
        Map<String, Object> document = d("relativePathNetcdfFile", file, "externalStorageId", storageId, "startTime", startTime,
            "endTime", startTime + 10 * H, "locationIds", locations, "parameterId", parameterId, "ensembleId", "main", "areaId", "A",
            "sourceId", sourceId, "attributes", attributes(sourceId, model));
        document.putAll(d(more));
        return document;
    }

    private static Map<String, Object> simulated(String file, String areaId, String sourceId, long timeZero, List<String> states,
                                                 long stateTime, String moduleInstanceId, String user, Object... more) {
        // Each simulated record gets taskRunId run- plus its name, one NetCDF file, a single state
        // record at stateTime and a user attribute.
        Map<String, Object> document = d("relativePathMetaDataFile", file, "taskRunId", "run-" + file, "areaId", areaId,
            "sourceId", List.of(sourceId), "timeZero", timeZero, "netcdfFiles", List.of(file + ".nc"), "states", states,
            "stateRecords", List.of(d("stateTime", stateTime, "moduleInstanceId", moduleInstanceId, "ensembleId", "main")),
            "attributes", List.of(d("key", "user", "value", user)));
        document.putAll(d(more));
        return document;
    }

    private static Map<String, Object> observed(String file, String areaId, String sourceId, List<String> thresholdCrossings) {
        // Observed metadata always spans T to T + 10 * H; sourceId is a single string here, not a
        // list.
        return d("relativePathMetaDataFile", file, "areaId", areaId, "sourceId", sourceId, "startTime", T, "endTime", T + 10 * H,
            "thresholdCrossings", thresholdCrossings);
    }

    private static Map<String, Object> period(String file, String areaId, long startTime) {
        // Ten-hour span, with the creation time equal to the start.
        return d("relativePathMetaDataFile", file, "areaId", areaId, "startTime", startTime, "endTime", startTime + 10 * H, "dataSetCreationTime", startTime);
    }

    private static Map<String, Object> product(String file, String sourceId, long timeZero, long creationTime, String kind) {
        // All products are in area A, and kind is their only attribute.
        return d("relativePathMetaDataFile", file, "areaId", "A", "sourceId", sourceId, "timeZero", timeZero,
            "dataSetCreationTime", creationTime, "attributes", List.of(d("key", "kind", "value", kind)));
    }

    @SafeVarargs
    private static void add(String index, Map<String, Object>... documents) throws Exception {
        for (Map<String, Object> document : documents) {
            // Each document becomes two newline-terminated lines, the index action and the JSON
            // body, as the bulk format requires.
            bulk.append("{\"index\":{\"_index\":\"").append(index).append("\"}}\n").append(new ObjectMapper().writeValueAsString(document)).append('\n');
        }
    }

    private static String send(String method, String url, String body) throws Exception {
        // Sends the method and body; the ndjson content type is set on every request, including
        // the PUT that creates an index.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-ndjson").method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the calling setup, with the response body as the
        // message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
