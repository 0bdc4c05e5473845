/*
 * Tests HarvestRunner against a catalogue server started fresh for each test with the user
 * harvester. Each test writes a config pointing at a temporary archive folder, and optionally at a
 * local SVN repository, runs a harvest, and inspects the records the server holds. Record ids are
 * read back from the ".recordId" marker files the harvest leaves beside each metaData.xml, either
 * on disk or in the repository. Tests that check exit codes and console messages start the runner
 * in a child JVM through HarvestedArchive.run.
 */
package nl.ixvodex.archive.harvest;

import static nl.ixvodex.archive.csw.client.HarvestedArchive.freePort;
import static nl.ixvodex.archive.csw.client.HarvestedArchive.run;
import static nl.ixvodex.archive.csw.client.HarvestedArchive.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.xml.datatype.DatatypeFactory;

import catalogueserver.CatalogueServer;
import nl.ixvodex.archive.harvest.catalogues.GeonetworkCatalogue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

class HarvestRunnerTest
{
	/**
	 * Same namespace prefix as in HarvestedArchive: it ends inside the schemaLocation quote, and
	 * metaData appends the schema name.
	 */
	private static final String ROOT = " xmlns=\"http://www.ixvodex.nl/fews/archive\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.ixvodex.nl/fews/archive http://schemas.example/";

	@TempDir
	File dir;
	private CatalogueServer server;

	@BeforeEach
	void startCatalogue() throws Exception
	{
		// A new server per test keeps records from one test out of the next; stopCatalogue stops
		// it after each test.
		server = CatalogueServer.start(freePort(), "harvester", "secret");
	}

	@AfterEach
	void stopCatalogue()
	{
		server.stop();
	}

	/**
	 * Unlike HarvestedArchive.metaData, the schema file name is passed in full, including ".xsd",
	 * and nothing is written to disk.
	 */
	private static String metaData(String schema, String root, String content)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ROOT + schema + "\"" + content + "</" + root + ">";
	}

	/**
	 * Only the area varies, so a second harvest of a rewritten file can be told apart by its
	 * areaId keyword.
	 */
	private static String observed(String area)
	{
		return metaData("netcdfMetaData.xsd", "netcdfMetaData", " version=\"1.0\"><netcdf><relativeFilePath>data.nc</relativeFilePath>"
				+ "<areaId>" + area + "</areaId><sourceId>radar</sourceId><valueType>scalar</valueType><timeSeriesType>external historical</timeSeriesType>"
				+ "<creationTime date=\"2020-05-03\" time=\"06:30:00\"/><startTime date=\"2020-05-01\"/><endTime date=\"2020-05-02\"/>"
				+ "<header><parameterId>H.obs</parameterId><locationId>loc1</locationId></header>"
				+ "<statistics><thresholdCrossings><header><locationId>loc1</locationId><parameterId>H.obs</parameterId></header>"
				+ "<thresholdCrossing><thresholdId>alarm</thresholdId><value>2.5</value></thresholdCrossing></thresholdCrossings></statistics></netcdf>");
	}

	private File config(String password, String svnUrl) throws Exception
	{
		// A null svnUrl leaves out the svnRepository element, so only the archive folder is
		// harvested.
		String svn = svnUrl == null ? "" : "<svnRepository><urlSvnRepository>" + svnUrl + "</urlSvnRepository><userAndPassword>svn:svn</userAndPassword></svnRepository>";
		// The archive folder is created so baseUrlArchiveData exists;
		// missingArchiveFolderFailsTheRun deletes it again after this call.
		new File(dir, "archive").mkdirs();
		return write(new File(dir, "config/config.xml"), "<archiveServer xmlns=\"http://www.ixvodex.nl/fews/archive\"><catalogue><geonetwork>"
				+ "<baseUrl>" + server.getBaseUrl() + "</baseUrl><groupName>" + CatalogueServer.GROUP_NAME + "</groupName>"
				+ "<userAndPassword>harvester:" + password + "</userAndPassword></geonetwork></catalogue>"
				+ "<dataSource><baseUrlFileServer>http://127.0.0.1/fileServer</baseUrlFileServer><baseUrlArchiveData>" + new File(dir, "archive").getPath()
				+ "</baseUrlArchiveData>" + svn + "</dataSource><harvester><archiveMetaDataHarvester/></harvester></archiveServer>");
	}

	private static String recordId(File folder)
	{
		// Exactly one marker file is required per folder, and its name minus the suffix is the
		// record id: "abc.recordId" gives "abc".
		String[] names = folder.list((d, name) -> name.endsWith(".recordId"));
		assertEquals(1, names.length, "record id files in " + folder);
		return names[0].substring(0, names[0].length() - ".recordId".length());
	}

	@Test
	void harvestsAnArchiveFolderThenUpdatesTheChangedAndDeletesTheRemovedFile() throws Exception
	{
		File archive = new File(dir, "archive");
		File observed = write(new File(archive, "observed/2020/metaData.xml"), observed("north"));
		// The file holds 2048 bytes and the record below must show transferSize 2.0, so the size
		// is expected in units of 1024 bytes.
		Files.write(new File(observed.getParentFile(), "data.nc").toPath(), new byte[2048]);
		write(new File(archive, "ratingcurves/metaData.xml"), metaData("ratingCurvesMetaData.xsd", "ratingCurvesMetaData", "><ratingCurves>"
				+ "<relativeFilePath>curves.xml</relativeFilePath><areaId>north</areaId><creationTime date=\"2020-04-01\"/></ratingCurves>"));
		File snapshot = write(new File(archive, "snapshot/metaData.xml"), metaData("snapShotMetaData.xsd", "snapShotMetaData",
				"><areaId>north</areaId><creationTime date=\"2020-04-02\"/><relativeFilePath>snapshot.zip</relativeFilePath>"));
		// notes.txt is not a metadata file. After the snapshot's metaData.xml is deleted it must
		// be the only file left, which shows the harvest removes its marker but no other files.
		write(new File(archive, "snapshot/notes.txt"), "kept");
		// An unknown root element produces neither a record nor a marker, which is why four
		// metaData files give three records.
		write(new File(archive, "other/metaData.xml"), metaData("unknownMetaData.xsd", "unknown", "/>"));
		File config = config("secret", null);

		new HarvestRunner(config).run();

		Map<String, String> records = server.getRecords();
		assertEquals(3, records.size());
		String observedId = recordId(observed.getParentFile());
		String observedRecord = records.get(observedId);
		for (String keyword : new String[]{"type=observed", "areaId=north", "sourceId=radar", "header=H.obs;loc1", "thresholdCrossing=alarm",
				"creationTime=2020-05-03 06:30"})
			assertTrue(observedRecord.contains(">" + keyword + "<"), keyword + " in " + observedRecord);
		assertTrue(observedRecord.contains("http://127.0.0.1/fileServer/observed/2020/data.nc"), observedRecord);
		assertTrue(observedRecord.contains("<gmd:transferSize><gco:Real>2.0</gco:Real>"), observedRecord);
		assertTrue(observedRecord.contains(">timeseries_scalar<"), observedRecord);
		// Each date value must parse as an xs:dateTime. The expected count of three is the
		// creation DateTime plus the begin and end positions of the time extent.
		Matcher times = Pattern.compile("<(gco:DateTime|gml:beginPosition|gml:endPosition)>([^<]*)<").matcher(observedRecord);
		int timeCount = 0;
		for (; times.find(); timeCount++)
			DatatypeFactory.newInstance().newXMLGregorianCalendar(times.group(2)); // throws unless an xs:dateTime
		assertEquals(3, timeCount, observedRecord);
		assertTrue(records.get(recordId(new File(archive, "ratingcurves"))).contains(">type=ratingcurves<"));
		String snapshotId = recordId(snapshot.getParentFile());
		assertFalse(new File(archive, "other").list((d, name) -> name.endsWith(".recordId")).length > 0);

		write(observed, observed("south"));
		// Moving the modification time a minute ahead makes the rewritten file look newer than at
		// the first harvest, even if the rewrite happened within the same clock tick.
		observed.setLastModified(System.currentTimeMillis() + 60_000);
		assertTrue(snapshot.delete());
		new HarvestRunner(config).run();

		records = server.getRecords();
		assertEquals(2, records.size());
		assertFalse(records.containsKey(snapshotId));
		// An updated data set keeps its marker file and record id, and the record's fileIdentifier
		// still carries that id.
		assertEquals(observedId, recordId(observed.getParentFile()));
		assertTrue(records.get(observedId).contains(">areaId=south<"));
		assertTrue(records.get(observedId).contains("<gmd:fileIdentifier><gco:CharacterString>" + observedId + "<"));
		assertEquals(List.of("notes.txt"), List.of(snapshot.getParentFile().list()));
	}

	private static void commit(SVNRepository repository, String path, String text) throws Exception
	{
		// Each call makes one commit. A null text deletes path; otherwise path must be
		// "folder/file" with a folder that is not yet in the repository, since addDir adds it. The
		// inner closeDir closes that folder, and the closeDir below closes the root.
		ISVNEditor editor = repository.getCommitEditor("test", null);
		editor.openRoot(-1);
		if (text == null)
		{
			editor.deleteEntry(path, -1);
		}
		else
		{
			String folder = path.substring(0, path.indexOf('/'));
			editor.addDir(folder, null, -1);
			editor.addFile(path, null, -1);
			editor.applyTextDelta(path, null);
			// Sends the whole text as a delta against an empty file. With checksum set to true it
			// returns the MD5 that closeFile needs.
			String checksum = new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), editor, true);
			editor.closeFile(path, checksum);
			editor.closeDir();
		}
		editor.closeDir();
		editor.closeEdit();
	}

	private static String svnRecordId(SVNRepository repository, String folder) throws Exception
	{
		List<String> ids = new ArrayList<>();
		// Revision -1 lists HEAD; the cast to Collection picks the getDir overload that returns
		// the entries. The first marker name found is used, or null if there is none.
		for (Object entry : repository.getDir(folder, -1, null, (Collection<?>) null))
		{
			String name = ((SVNDirEntry) entry).getName();
			if (name.endsWith(".recordId"))
				ids.add(name.substring(0, name.length() - ".recordId".length()));
		}
		return ids.isEmpty() ? null : ids.get(0);
	}

	@Test
	void harvestsWtiFilesFromAnSvnRepository() throws Exception
	{
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(dir, "repository"), true, false);
		SVNRepository repository = SVNRepositoryFactory.create(url);
		for (String folder : new String[]{"dikes", "dunes"})
			commit(repository, folder + "/metaData.xml", metaData("wtiMetaData.xsd", "wtiMetaData", "><title>" + folder + "</title>"
					+ "<abstract>Safety of the " + folder + "</abstract><creationTime date=\"2020-01-15\" time=\"12:00:00\"/><region>coast</region>"
					+ "<keyword>safety</keyword><resource><name>report</name><relativePath>report.pdf</relativePath></resource>"));
		File config = config("secret", url.toString());

		new HarvestRunner(config).run();

		Map<String, String> records = server.getRecords();
		assertEquals(2, records.size());
		String dikesRecord = records.get(svnRecordId(repository, "dikes"));
		// For repository data sets the record links point into the repository URL, not at the file
		// server.
		assertTrue(dikesRecord.contains(">" + url + "/dikes/metaData.xml<"), dikesRecord);
		assertTrue(dikesRecord.contains(">" + url + "/dikes/report.pdf<"), dikesRecord);
		assertTrue(dikesRecord.contains(">safety<"), dikesRecord);
		String dunesId = svnRecordId(repository, "dunes");

		// Deleting the metadata from the repository must remove both the record and the marker in
		// the repository, so svnRecordId then returns null.
		commit(repository, "dunes/metaData.xml", null);
		new HarvestRunner(config).run();

		assertEquals(1, server.getRecords().size());
		assertFalse(server.getRecords().containsKey(dunesId));
		assertEquals(null, svnRecordId(repository, "dunes"));
	}

	@Test
	void wrongPasswordEndsTheRunWithTheAuthenticationError() throws Exception
	{
		write(new File(dir, "archive/observed/metaData.xml"), observed("north"));
		File config = config("wrong", null);
		// This log4j config, written next to config.xml, routes error-level logging to System.err.
		// Because run merges stderr into its output, the "authentication error" text becomes
		// visible in the result.
		write(new File(config.getParentFile(), "Log4jConfig.xml"), "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
				+ "<appender name=\"err\" class=\"org.apache.log4j.ConsoleAppender\"><param name=\"Target\" value=\"System.err\"/>"
				+ "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender><root><priority value=\"error\"/><appender-ref ref=\"err\"/></root></log4j:configuration>");

		String result = run(HarvestRunner.class, config);

		assertTrue(result.startsWith("exit 1: "), result);
		assertTrue(result.contains("authentication error"), result);
		assertEquals(0, server.getRecords().size());
	}

	@Test
	void requestAllRecordsWithAWrongPasswordThrowsTheAuthenticationError()
	{
		// Calls the catalogue directly, without a runner, so the AuthenticationException is seen
		// as thrown rather than as an exit code.
		GeonetworkCatalogue catalogue = new GeonetworkCatalogue(server.getBaseUrl(), CatalogueServer.GROUP_NAME, "harvester", "wrong");

		assertThrows(AuthenticationException.class, catalogue::requestAllRecords);
	}

	@Test
	void secondRunnerOnTheSameConfigRefusesToStartWhileTheFirstHoldsTheLock() throws Exception
	{
		File config = config("secret", null);
		// Constructing a runner without calling run already holds the lock on this config, so the
		// runner in the child JVM must exit with "already running". shutdown in finally releases
		// it so later tests are not blocked.
		new HarvestRunner(config);
		try
		{
			String result = run(HarvestRunner.class, config);
			assertTrue(result.startsWith("exit 1: ") && result.contains("already running"), result);
		}
		finally
		{
			HarvestRunner.shutdown();
		}
	}

	@Test
	void missingArchiveFolderFailsTheRun() throws Exception
	{
		File config = config("secret", null);
		// delete succeeds only on an empty folder, which holds here because config only created
		// it.
		assertTrue(new File(dir, "archive").delete());

		assertThrows(RuntimeException.class, () -> new HarvestRunner(config).run());
	}

	@Test
	void missingConfigFileGivesItsMessage() throws Exception
	{
		String result = run(HarvestRunner.class, new File(dir, "missing.xml"));

		assertTrue(result.startsWith("exit 1: ") && result.contains("Config file not found"), result);
	}
}
