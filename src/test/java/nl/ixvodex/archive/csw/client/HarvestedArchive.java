/*
 * Builds a small harvested archive for tests. The constructor writes a metaData.xml for each kind
 * of data set under dir/archive, with data files of 1500 zero bytes. It then starts a catalogue
 * server and a file server on free local ports, writes a harvest config that points at both, and
 * runs HarvestRunner once. The order matters: the config embeds both base URLs, so it can only be
 * written once the servers are up. Running the harvest in the constructor means the catalogue
 * already holds the records before any test queries it. close stops both servers, and the static
 * write, freePort and run helpers are reused by other test classes.
 */
package nl.ixvodex.archive.csw.client;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import catalogueserver.CatalogueServer;
import fileserver.FileServer;
import nl.ixvodex.archive.harvest.HarvestRunner;

/**
 * Test archive below dir/archive with metaData.xml files of each kind the CSW client asks for, harvested by HarvestRunner
 * into the catalogue stand-in and served by the file-server stand-in. Area north, window 2020-05-04..05-06:
 * observed o1 (H.obs;loc1, 05-01..05-10, crossing alarm), o2 (H.obs;loc2, 05-05), o3 (area south, H.obs;loc1, 05-05),
 * o4 (H.obs;loc1, June); external forecast ef; simulation sim (series, state, modifier, report); rating curves rc; notes.
 */
public final class HarvestedArchive implements AutoCloseable {
	public static final String USER = "reader";
	public static final String PASSWORD = "secret";
	/**
	 * Namespace attributes shared by every root element. The string ends inside the open
	 * schemaLocation quote, so callers append the schema file name and the closing quote
	 * themselves.
	 */
	private static final String NS = " xmlns=\"http://www.ixvodex.nl/fews/archive\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.ixvodex.nl/fews/archive http://schemas.example/";

	public final File archive;
	public final CatalogueServer catalogue;
	public final FileServer fileServer;

	public HarvestedArchive(File dir) throws Exception {
		archive = new File(dir, "archive");
		// Only o1 gets threshold-crossing content; the other calls pass an empty string, which
		// leaves an empty statistics element.
		observed("o1", "north", "loc1", "2020-05-01", "2020-05-10", "<thresholdCrossings><header><locationId>loc1</locationId>"
				+ "<parameterId>H.obs</parameterId></header><thresholdCrossing><thresholdId>alarm</thresholdId><value>2.5</value></thresholdCrossing></thresholdCrossings>");
		observed("o2", "north", "loc2", "2020-05-05", "2020-05-05", "");
		observed("o3", "south", "loc1", "2020-05-05", "2020-05-05", "");
		observed("o4", "north", "loc1", "2020-06-01", "2020-06-02", "");
		metaData("ef", "externalForecastMetaData", " version=\"1.0\"><netcdf><relativeFilePath>ef.nc</relativeFilePath><areaId>north</areaId>"
				+ "<valueType>grid</valueType><timeSeriesType>external forecasting</timeSeriesType><externalForecastTime date=\"2020-05-04\" time=\"06:00:00\"/>"
				+ "<creationTime date=\"2020-05-04\"/><startTime date=\"2020-05-04\"/><endTime date=\"2020-05-07\"/></netcdf>", "ef.nc");
		// runInfo.xml is written directly rather than through metaData because it is not a
		// metaData.xml. The simulation metadata below points to it through its runInfo
		// relativeFilePath.
		write(new File(archive, "sim/runInfo.xml"), "<runInfo" + NS + "runInfo.xsd\"><taskRunId>t1</taskRunId><time0 date=\"2020-05-04\"/>"
				+ "<dispatchTime date=\"2020-05-04\"/></runInfo>");
		// The four files named after the content are each written as 1500 zero bytes; runInfo.xml
		// already exists, so it is not in that list.
		metaData("sim", "simulationMetaData", " version=\"1.0\"><areaId>north</areaId><sourceId>model</sourceId><creationTime date=\"2020-05-04\"/>"
				+ "<runInfo><relativeFilePath>runInfo.xml</relativeFilePath></runInfo><modifiers><relativeFilePath>mod.xml</relativeFilePath></modifiers>"
				+ "<reports><relativeFilePath>report.html</relativeFilePath></reports><states><state><relativeFilePath>state.zip</relativeFilePath>"
				+ "<moduleInstanceId>m</moduleInstanceId><stateTime date=\"2020-05-04\"/></state></states><netcdf><relativeFilePath>sim.nc</relativeFilePath>"
				+ "<valueType>scalar</valueType><startTime date=\"2020-05-04\"/><endTime date=\"2020-05-06\"/>"
				+ "<header><parameterId>H.sim</parameterId><locationId>loc1</locationId></header></netcdf>", "sim.nc", "mod.xml", "report.html", "state.zip");
		// The ratingCurvesMetaData and messagesMetaData roots get no version attribute, so their
		// content starts with the closing ">" of the root tag.
		metaData("rc", "ratingCurvesMetaData", "><ratingCurves><relativeFilePath>curves.xml</relativeFilePath><areaId>north</areaId>"
				+ "<creationTime date=\"2020-05-01\"/></ratingCurves>", "curves.xml");
		metaData("notes", "messagesMetaData", "><messages><relativeFilePath>notes.txt</relativeFilePath><areaId>north</areaId><type>forecaster notes</type>"
				+ "<startTime date=\"2020-05-05\"/><endTime date=\"2020-05-05\"/><creationTime date=\"2020-05-05\"/></messages>", "notes.txt");

		catalogue = CatalogueServer.start(freePort(), USER, PASSWORD);
		fileServer = FileServer.start(freePort(), archive);
		// The harvest config reuses the user and password the catalogue server was started with.
		// baseUrlArchiveData is the local archive path, which the harvester scans for metaData.xml
		// files.
		new HarvestRunner(write(new File(dir, "harvest/config.xml"), "<archiveServer xmlns=\"http://www.ixvodex.nl/fews/archive\"><catalogue><geonetwork>"
				+ "<baseUrl>" + catalogue.getBaseUrl() + "</baseUrl><userAndPassword>" + USER + ':' + PASSWORD + "</userAndPassword></geonetwork></catalogue>"
				+ "<dataSource><baseUrlFileServer>" + fileServer.getBaseUrl() + "</baseUrlFileServer><baseUrlArchiveData>" + archive.getPath()
				+ "</baseUrlArchiveData></dataSource><harvester><archiveMetaDataHarvester/></harvester></archiveServer>")).run();
	}

	/**
	 * Every observed set is scalar "external historical" data from source radar with parameter
	 * H.obs. The folder name doubles as the data file's base name, so o1 gets o1/o1.nc.
	 */
	private void observed(String folder, String area, String location, String start, String end, String crossings) throws Exception {
		metaData(folder, "netcdfMetaData", " version=\"1.0\"><netcdf><relativeFilePath>" + folder + ".nc</relativeFilePath><areaId>" + area
				+ "</areaId><sourceId>radar</sourceId><valueType>scalar</valueType><timeSeriesType>external historical</timeSeriesType>"
				+ "<creationTime date=\"2020-05-03\" time=\"06:30:00\"/><startTime date=\"" + start + "\"/><endTime date=\"" + end + "\"/>"
				+ "<header><parameterId>H.obs</parameterId><locationId>" + location + "</locationId></header><statistics>" + crossings + "</statistics></netcdf>",
				folder + ".nc");
	}

	/** Writes folder/metaData.xml (schema root.xsd) and the data files, each holding 1500 bytes. */
	private void metaData(String folder, String root, String content, String... dataFiles) throws Exception {
		// The root name serves as the element name, the schema file (root + ".xsd") and the
		// closing tag. content follows the closing schemaLocation quote, so it must begin with
		// attributes or ">".
		write(new File(archive, folder + "/metaData.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + NS + root + ".xsd\"" + content + "</" + root + ">");
		for (String file : dataFiles)
			Files.write(new File(archive, folder + '/' + file).toPath(), new byte[1500]);
	}

	public static File write(File file, String text) throws Exception {
		// The path must have a parent, or getParentFile returns null. The result of mkdirs is not
		// checked; a failure shows up as an exception from the write on the next line.
		file.getParentFile().mkdirs();
		// Files.writeString uses UTF-8 and replaces any existing file. The file is returned so
		// callers can create and use it in one expression.
		Files.writeString(file.toPath(), text);
		return file;
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the operating system choose an unused port. The socket is closed
		// when the try block ends, so a server can bind that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the command's main class on the config file in a new JVM; gives "exit <code>: <output>". */
	public static String run(Class<?> main, File config) throws Exception {
		// When tests run under Maven Surefire, surefire.test.class.path holds the full test class
		// path; otherwise the current JVM's java.class.path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child JVM uses the same java.home as the tests and gets the config path as its only
		// argument. Merging stderr into stdout lets log output written to System.err appear in the
		// result.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
				main.getName(), config.getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe. A failing
		// run gives a string such as "exit 1: Config file not found ...".
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return "exit " + process.waitFor() + ": " + output;
	}

	public String cswUrl() {
		return catalogue.getBaseUrl() + "/csw";
	}

	/** File-server URL of a path below the archive. */
	public String url(String path) {
		return fileServer.getBaseUrl() + '/' + path;
	}

	@Override
	public void close() {
		// Both servers are stopped; tests use try-with-resources so this also runs when an
		// assertion fails.
		catalogue.stop();
		fileServer.stop();
	}
}
