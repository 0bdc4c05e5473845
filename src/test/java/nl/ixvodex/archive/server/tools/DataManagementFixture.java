/*
 * Builds on disk, under one root, the archive, events folder, configuration folder and config.xml
 * that the data-management tool reads, so tests can run it against a known set of metaData.xml
 * files. The constructor writes everything and ends with a config.xml whose output is actions.csv;
 * writeConfig can be called again to aim the output elsewhere. Every time is NOW minus a count of
 * days, so the ages hold on any run date. The private helpers build XML fragments (time stamps,
 * life times, data-set entries) and write whole files in the archive namespace.
 */
package nl.ixvodex.archive.server.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;

/**
 * An archive folder for both data-management versions: metaData.xml files of several kinds and ages, an events folder with
 * one "storm" event (north, 400 to 300 days ago), a configuration folder and a config.xml (life times: default 1 year
 * delete; observed radar 30 days compress, other observed 1 year; rating curves, products, log files 30 days; snapshots 90
 * days; storm protects rating curves, products and log files for 10 years).
 */
public final class DataManagementFixture {
	/**
	 * Namespace of every root element written; metadata files also use it as the base of their
	 * schemaLocation.
	 */
	static final String NS = "http://www.ixvodex.nl/fews/archive";
	/**
	 * One day in milliseconds; an age of n days is NOW minus n times DAY.
	 */
	static final long DAY = 86_400_000L;
	/**
	 * Current time cut to whole seconds, because time() writes only hours, minutes and seconds; a
	 * written time then reads back without loss.
	 */
	static final long NOW = System.currentTimeMillis() / 1000 * 1000;

	/**
	 * Paths under the root; output is the CSV the constructor's config.xml names.
	 */
	public final File archive, events, config, configFile, output;

	public DataManagementFixture(File root) throws IOException {
		archive = new File(root, "archive");
		events = new File(root, "events");
		config = new File(root, "config");
		configFile = new File(root, "config.xml");
		output = new File(root, "actions.csv");
		// config must exist before xml() writes into it, since Files.writeString does not create
		// parent folders; archive folders are made by meta().
		config.mkdirs();
		xml(new File(config, "Areas.xml"), "areas", null, "<area><id>north</id><name>North</name></area>");
		xml(new File(config, "Sources.xml"), "sources", null, "<source><id>radar</id><name>Radar</name></source>");
		xml(new File(config, "DataTypeInfo.xml"), "dataTypeInfo", null, "");
		xml(new File(config, "EventTypes.xml"), "eventTypes", null, "<eventType><id>storm</id><historicalEvent>true</historicalEvent>"
				+ "<dateType>rating curves</dateType><dateType>products</dateType><dateType>logfiles</dateType></eventType>");
		// Data sets dated 380 days ago fall inside this event's period, and the log file at 450 to
		// 250 days spans it.
		EventWriter.write(new Event(new File(events, "north/storm1.xml"), "storm1", "north", "storm", "Storm", null, NOW - 400 * DAY, NOW - 300 * DAY));

		// expired, in the event period, but storm does not protect forecaster notes: listed
		meta("messages/storm", "messagesMetaData", "<messages><relativeFilePath>notes.txt</relativeFilePath><areaId>north</areaId>"
				+ "<type>forecaster notes</type>" + time("startTime", 385) + time("endTime", 380) + time("creationTime", 380) + "</messages>");
		meta("ratingcurves/storm", "ratingCurvesMetaData", ratingCurves(380)); // protected by the event
		meta("ratingcurves/young", "ratingCurvesMetaData", ratingCurves(10)); // life time not passed
		meta("observed/radar", "netcdfMetaData", netcdf("radar")); // 100 days, radar 30 days: listed
		meta("observed/mixed", "netcdfMetaData", netcdf("radar") + netcdf("gauge")); // gauge 1 year not passed: kept
		meta("snapshot/old", "snapShotMetaData", "<areaId>north</areaId>" + time("creationTime", 200) + "<relativeFilePath>s.zip</relativeFilePath>");
		// Same content as snapshot/old, but placed inside the folder that writeConfig names as
		// backupFolder.
		meta("backup/snapshot", "snapShotMetaData", "<areaId>north</areaId>" + time("creationTime", 200) + "<relativeFilePath>s.zip</relativeFilePath>");
		meta("products/storm", "productsMetaData", "<areaId>north</areaId>" + time("creationTime", 380) + "<products/>"); // protected
		meta("logs/storm", "logFileMetaData", "<areaId>north</areaId><relativeFilePath>log.txt</relativeFilePath>" // spans the event
				+ time("startTime", 450) + time("endTime", 250) + time("creationTime", 250));
		// Made after the meta calls, which created archive; the relative target does not exist.
		Files.createSymbolicLink(new File(archive, "broken").toPath(), Path.of("missing")); // cannot be listed
		// Default output; writeConfig overwrites config.xml when a test needs another output.
		writeConfig(output);
	}

	/**
	 * Overwrites config.xml with the tool settings; paths are inserted with File.toString, without
	 * XML escaping, and the output file is a parameter so a test can point it at a folder.
	 */
	public void writeConfig(File outputFile) throws IOException {
		xml(configFile, "dataManagement", null, "<outputFile>" + outputFile + "</outputFile><eventsFolder>" + events + "</eventsFolder>"
				+ "<archiveConfigFolder>" + config + "</archiveConfigFolder><backupFolder>" + new File(archive, "backup") + "</backupFolder>"
				+ "<lifeTimeRules><basePath>" + archive + "</basePath><defaultLifeTime unit=\"year\"/><defaultAction>delete</defaultAction>"
				+ "<lifeTimeObservedDataSets>" + lifeTime(30) + "<action>compress</action><sourceId>radar</sourceId></lifeTimeObservedDataSets>"
				+ "<lifeTimeObservedDataSets><lifeTime unit=\"year\"/><action>delete</action></lifeTimeObservedDataSets>"
				+ "<lifeTimeRatingCurveDataSets>" + lifeTime(30) + "<action>delete</action></lifeTimeRatingCurveDataSets>"
				+ "<lifeTimeProductDataSets>" + lifeTime(30) + "<action>delete</action></lifeTimeProductDataSets>"
				+ "<lifeTimeSnapShotDataSets>" + lifeTime(90) + "<action>delete</action></lifeTimeSnapShotDataSets>"
				+ "<lifeTimeLogFilesDataSets>" + lifeTime(30) + "<action>delete</action></lifeTimeLogFilesDataSets>"
				+ "<eventRule><eventTypeId>storm</eventTypeId><lifeTime unit=\"year\" multiplier=\"10\"/></eventRule></lifeTimeRules>");
	}

	/** The folder of a data set as the CSV lists it. */
	public String folder(String name) {
		// Built from archive and the relative name like the fixture's own folders, so it takes the
		// same form as the paths written to config.xml.
		return new File(archive, name).getPath();
	}

	private static String lifeTime(int days) {
		// Example: lifeTime(30) gives unit day with multiplier 30.
		return "<lifeTime unit=\"day\" multiplier=\"" + days + "\"/>";
	}

	private static String ratingCurves(int daysAgo) {
		// One rating-curves entry for area north with only a creation time, daysAgo days before
		// NOW.
		return "<ratingCurves><relativeFilePath>rc.xml</relativeFilePath><areaId>north</areaId>" + time("creationTime", daysAgo) + "</ratingCurves>";
	}

	private static String netcdf(String sourceId) {
		// One scalar entry named after its source, created 100 days ago and covering 101 to 100
		// days ago; the file name differs per source, so two calls give two entries in one data
		// set.
		return "<netcdf><relativeFilePath>" + sourceId + ".nc</relativeFilePath><areaId>north</areaId><sourceId>" + sourceId
				+ "</sourceId><valueType>scalar</valueType><timeSeriesType>external historical</timeSeriesType>" + time("creationTime", 100)
				+ time("startTime", 101) + time("endTime", 100) + "<statistics/></netcdf>";
	}

	private static String time(String element, int daysAgo) {
		// Instant.toString gives UTC text such as 2020-09-13T12:26:40Z; characters 0 to 9 are the
		// date and 11 to 18 the time, dropping the T and the Z.
		String t = Instant.ofEpochMilli(NOW - daysAgo * DAY).toString();
		return "<" + element + " date=\"" + t.substring(0, 10) + "\" time=\"" + t.substring(11, 19) + "\"/>";
	}

	private void meta(String folder, String root, String content) throws IOException {
		// Creates the data-set folder, then writes its metaData.xml with a schema named after the
		// root, for example netcdfMetaData.xsd.
		File dir = new File(archive, folder);
		dir.mkdirs();
		xml(new File(dir, "metaData.xml"), root, root + ".xsd", content);
	}

	private static void xml(File file, String root, String xsd, String content) throws IOException {
		// A null xsd writes a plain file without schema attributes; otherwise schemaLocation pairs
		// NS with NS/xsd, and netcdfMetaData roots also get version 1.0.
		String schema = xsd == null ? "" : " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + NS + " "
				+ NS + "/" + xsd + "\"" + (root.equals("netcdfMetaData") ? " version=\"1.0\"" : "");
		// Replaces any existing file, which writeConfig relies on.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + NS + "\"" + schema + ">"
				+ content + "</" + root + ">");
	}
}
