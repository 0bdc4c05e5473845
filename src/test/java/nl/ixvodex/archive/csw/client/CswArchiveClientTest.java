/*
 * Tests CswArchiveClient against a HarvestedArchive that is started once in a class-wide temporary
 * folder and queried through its CSW URL with a user and password. The expected paths, counts and
 * times depend on the records that fixture harvests. Returned URLs are cut down to relative
 * file-server paths and sorted, so they can be compared with sorted expected paths whatever order
 * the server answers in. One test feeds a handwritten response straight to the query parser, and
 * another captures the log to check the error from a wrong password.
 */
package nl.ixvodex.archive.csw.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CswArchiveClientTest {
	/**
	 * START and END bound the one-day window used by most queries, as epoch milliseconds.
	 */
	private static final long START = time("2020-05-04T12:00:00Z");
	private static final long END = time("2020-05-05T12:00:00Z");

	/**
	 * The folder is static so it exists before the BeforeAll method runs and lasts for the whole
	 * class.
	 */
	@TempDir
	static File dir;
	static HarvestedArchive archive;
	static CswArchiveClient client;

	@BeforeAll
	static void harvest() throws Exception {
		archive = new HarvestedArchive(dir);
		client = new CswArchiveClient(archive.cswUrl(), HarvestedArchive.USER, HarvestedArchive.PASSWORD);
	}

	@AfterAll
	static void stop() {
		archive.close();
	}

	/**
	 * Parses an ISO-8601 instant; for example "2020-05-04T12:00:00Z" gives 1588593600000.
	 */
	private static long time(String text) {
		return Instant.parse(text).toEpochMilli();
	}

	/** Sorted file-server paths of the URLs (duplicates kept). */
	private static List<String> paths(Object[] urls) {
		// substring drops as many characters as archive.url("") has, so "<base>o1/o1.nc" becomes
		// "o1/o1.nc"; this relies on every URL starting with that base.
		List<String> paths = new ArrayList<>();
		for (Object url : urls)
			paths.add(url.toString().substring(archive.url("").length()));
		paths.sort(null);
		return paths;
	}

	/**
	 * Copies into a mutable list and sorts it the same way as paths, so both sides of a comparison
	 * share one order.
	 */
	private static List<String> files(String... paths) {
		List<String> files = new ArrayList<>(Arrays.asList(paths));
		files.sort(null);
		return files;
	}

	/**
	 * A single location and parameter pair, held in a mutable ArrayList as the client methods take
	 * it.
	 */
	private static ArrayList<Box<String, String>> series(String location, String parameter) {
		return new ArrayList<>(List.of(new Box<>(location, parameter)));
	}

	/**
	 * Sums the on-disk byte lengths of the given files under the archive folder, as a float to
	 * match the client's size results.
	 */
	private static float size(String... paths) {
		float size = 0;
		for (String path : paths)
			size += new File(archive.archive, path).length();
		return size;
	}

	@Test
	void observedTimeSeriesOfAnEventAndOfASeriesOverAPeriod() {
		// o1 begins before and ends after the event; o3 lies in another area, o4 after the event
		Event event = new Event(new File(dir, "e1.xml"), "e1", "north", "flood", "Flood", null, START, END);
		// Only o1 and o2 qualify, each with its metadata file and data file.
		assertEquals(files("o1/metaData.xml", "o1/o1.nc", "o2/metaData.xml", "o2/o2.nc"), paths(client.getMetaDataObservedTimeSeries(event)));

		// three records, answered on two pages: the last record of the first page is counted once
		URL[] urls = client.getMetaDataObservedTimeSeries(series("loc1", "H.obs"), new Period(time("2020-05-01T00:00:00Z"), time("2020-06-30T00:00:00Z")));
		// The period from 1 May to 30 June spans o1, o3 and o4, and each file appears exactly
		// once.
		assertEquals(files("o1/metaData.xml", "o1/o1.nc", "o3/metaData.xml", "o3/o3.nc", "o4/metaData.xml", "o4/o4.nc"), paths(urls));
	}

	@Test
	void urlsOfEachKindComeFromTheMatchingRecordsOnly() {
		// Each call returns the metadata and data file of its own kind and nothing from the other
		// records.
		assertEquals(files("rc/metaData.xml", "rc/curves.xml"), paths(client.getRatingCurves("north")));
		assertEquals(files("notes/metaData.xml", "notes/notes.txt"), paths(client.getForecasterNotes("north", START, END)));
		assertEquals(files("ef/metaData.xml", "ef/ef.nc"), paths(client.getMetaDataExternalForecastTimeSeries("north", START, END)));
	}

	@Test
	void readForecastsGivesTheFilesOfTheKindsAskedFor() {
		// The four flags select file kinds: with only the second set, state.zip comes back; with
		// the first, third and fourth set, sim.nc, mod.xml and report.html do; metaData.xml and
		// runInfo.xml appear either way.
		assertEquals(files("sim/metaData.xml", "sim/runInfo.xml", "sim/state.zip"), paths(client.readForecasts("north", START, END, false, true, false, false)));
		assertEquals(files("sim/metaData.xml", "sim/runInfo.xml", "sim/sim.nc", "sim/mod.xml", "sim/report.html"),
				paths(client.readForecasts("north", START, END, true, false, true, true)));
	}

	@Test
	void locationsParametersThresholdPeriodsAndDataSets() {
		// The result maps each parameter to the set of locations that have it.
		assertEquals(Map.of("H.obs", Set.of("loc1", "loc2")), client.getLocationsAndParameters("north", START, END));
		assertArrayEquals(new Period[]{new Period(time("2020-05-01T00:00:00Z"), time("2020-05-10T00:00:00Z"))},
				client.getThresholdPeriods("north", "alarm", START, END));

		// Restricting to loc1/H.obs, the north area and the radar source leaves a single record,
		// o1.
		CswResponse observed = client.getDataSetsFromArchive(series("loc1", "H.obs"), new Period(START, END), MetaDataTypes.observed, "north", "radar");
		assertEquals(1, observed.getGeoNetworkMetaDataRecordCount());
		GeoNetworkMetaData o1 = observed.getFoundMetaData().get(0);
		assertEquals(List.of("north", "radar", "observed"), List.of(o1.getAreaId(), o1.getSourceId(), o1.getType()));
		assertEquals(time("2020-05-03T06:30:00Z"), o1.getCreationTime());
		assertEquals(files("o1/metaData.xml", "o1/o1.nc"), paths(observed.getDownloadUrls()));

		CswResponse forecasts = client.getDataSetsFromArchive(null, new Period(START, END), MetaDataTypes.externalForecast, "north", null);
		// A limit of Long.MAX_VALUE picks the latest forecast at 06:00; a limit equal to that time
		// gives null, so a record counts only when its forecast time lies strictly before the
		// limit.
		assertEquals(time("2020-05-04T06:00:00Z"), forecasts.getMostRecentMetaData(Long.MAX_VALUE).getForecastTime());
		assertNull(forecasts.getMostRecentMetaData(time("2020-05-04T06:00:00Z")));
	}

	@Test
	void filtersWithoutAreaOrBoundedPeriod() throws Exception {
		// the unbounded period writes no dates, the other filters still hold
		CswResponse any = client.getDataSetsFromArchive(series("loc1", "H.obs"), Period.ANY_TIME, MetaDataTypes.observed, "north", null);
		// Without dates, o4, which lies after the event, is included, while o3 in another area
		// still stays out.
		assertEquals(files("o1/metaData.xml", "o1/o1.nc", "o4/metaData.xml", "o4/o4.nc"), paths(any.getDownloadUrls()));
		// a query with only a type or a source id is constrained by it
		CswArchiveQuery query = new CswArchiveQuery(10);
		query.setType("observed");
		query.setSourceId("radar");
		StringWriter request = new StringWriter();
		// The request is written to a StringWriter so its text can be searched; the assertion
		// message prints the whole request on failure.
		query.writeGetRecordsQuery(XMLOutputFactory.newFactory().createXMLStreamWriter(request));
		assertTrue(request.toString().contains("type=observed") && request.toString().contains("sourceId=radar"), request.toString());
	}

	@Test
	void aRecordWithAnUnreadablePeriodDateLeavesTheNextRecordsIntact() throws Exception {
		// The begin position is filled in per record; the first record receives the unparsable
		// text "bad".
		String period = "<TimePeriod><beginPosition>%s</beginPosition><endPosition>2020-05-02T00:00:00+0000</endPosition></TimePeriod>";
		String xml = "<GetRecordsResponse><SearchResults numberOfRecordsMatched=\"2\" numberOfRecordsReturned=\"2\" nextRecord=\"0\">"
				+ "<MD_Metadata>" + String.format(period, "bad") + "<URL>http://h/fileServer/a</URL></MD_Metadata>"
				+ "<MD_Metadata>" + String.format(period, "2020-05-01T00:00:00+0000") + "<URL>http://h/fileServer/b</URL></MD_Metadata>"
				+ "</SearchResults></GetRecordsResponse>";
		CswResponse response = new CswResponse();
		// The parser reads the handwritten response directly, so no server takes part.
		new CswArchiveQuery(10).parseGetRecordsResponse(XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(xml)), response);
		// Both URLs survive, while only the second record's period is returned: the bad date loses
		// its period but not its record or the records after it.
		assertEquals(List.of("http://h/fileServer/a", "http://h/fileServer/b"), List.of(response.getDownloadUrls()));
		assertArrayEquals(new Period[]{new Period(time("2020-05-01T00:00:00Z"), time("2020-05-02T00:00:00Z"))}, response.getPeriods());
	}

	@Test
	void countsAndSizesOfTheMatchingRecords() {
		// The archive as a whole holds eight records.
		assertEquals(8, client.getRecordCount());
		// The delta of 1 allows for float rounding when byte counts are summed.
		assertEquals(size("o1/metaData.xml", "o1/o1.nc", "o2/metaData.xml", "o2/o2.nc"), client.getTotalSize("north", MetaDataTypes.observed, START, END), 1f);
		// The simulated size covers metaData.xml, runInfo.xml and sim.nc, but not state.zip,
		// mod.xml or report.html.
		assertEquals(size("sim/metaData.xml", "sim/runInfo.xml", "sim/sim.nc"), client.getSizeSimulatedTimeSeries("north", START, END), 1f);
	}

	@Test
	void wrongPasswordGivesTheLoginError() {
		StringWriter log = new StringWriter();
		// Root logger output is captured in a StringWriter; the appender is removed in finally so
		// later tests do not keep writing to it.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			CswArchiveClient wrong = new CswArchiveClient(archive.cswUrl(), HarvestedArchive.USER, "wrong");
			// A failed login gives -1 and an empty array instead of throwing.
			assertEquals(-1, wrong.getRecordCount());
			assertEquals(0, wrong.getRatingCurves("north").length);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// The log is checked after the appender is removed, since the message was already written
		// during the calls.
		assertTrue(log.toString().contains("Invalid username or password"), log.toString());
	}
}
