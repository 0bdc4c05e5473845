/*
 * Reads an XML harvest configuration into a GeoNetwork catalogue and a GeoNetwork harvester, then
 * takes a lock file next to the configuration so that a second process cannot start. run() starts
 * the harvest on a background thread while the calling thread polls the harvester once a second
 * and prints a status line now and then. The static harvestRunner and runningFile let the static
 * shutdown() reach the live instance and the lock. The constructor must run before run(), because
 * run() uses the catalogue and harvester that loadConfiguration sets.
 */
package nl.ixvodex.archive.harvest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.archive.harvest.catalogues.Catalogue;
import nl.ixvodex.archive.harvest.catalogues.GeonetworkCatalogue;
import nl.ixvodex.archive.harvest.harvester.GeoNetworkHarvester;
import nl.ixvodex.archive.harvest.harvester.Harvester;
import nl.ixvodex.archive.harvest.svn.ArchiveSvnRepository;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveLogUtil;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.fews.castor.archive.ArchiveMetaDataHarvesterComplexType;
import nl.ixvodex.fews.castor.archive.ArchiveServerComplexType;
import nl.ixvodex.fews.castor.archive.CatalogueComplexType;
import nl.ixvodex.fews.castor.archive.DataSourceComplexType;
import nl.ixvodex.fews.castor.archive.GeonetworkCatalogueComplexType;
import nl.ixvodex.fews.castor.archive.HarvesterComplexType;
import nl.ixvodex.util.LockFile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNException;

public class HarvestRunner
{
	private static final Logger log = Logger.getLogger(HarvestRunner.class.getName());

	/**
	 * Set only by loadConfiguration; run() depends on both being non-null.
	 */
	private Catalogue catalogue = null;
	private Harvester harvester = null;
	private Thread harvestingThread = null;
	private static HarvestRunner harvestRunner = null;
	private String message = null;
	/**
	 * Set true just before polling starts, then mirrors harvester.isHarvesterRunning() after each
	 * one-second sleep.
	 */
	private boolean running = false;
	private static LockFile runningFile = null;

	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage : HarvestManager <harvest config file>");
			return;
		}
		// Made absolute so that configFile.getParent() in the constructor gives a directory for
		// the lock file instead of null.
		File configFile = new File(args[0]).getAbsoluteFile();
		if (!configFile.exists())
		{
			System.err.println("Config file not found: " + configFile);
			System.exit(1);
		}
		// Logging starts before the constructor, so configuration and lock errors reach the log.
		ArchiveLogUtil.initLogging(configFile, HarvestRunner.class, "log.file.path");

		try
		{
			harvestRunner = new HarvestRunner(configFile);
			harvestRunner.run();
		}
		catch (Exception e)
		{
			// Any failure, including the RuntimeException that run() throws for a harvest with
			// errors, ends the process with exit status 1.
			log.error(e.getMessage());
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Stops the harvest first, then flushes log4j, and releases the lock last, so a new process
	 * cannot start while this one is still winding down.
	 */
	public static void shutdown()
	{
		if (harvestRunner != null)
		{
			harvestRunner.stop();
		}
		LogManager.shutdown();
		if (runningFile != null)
		{
			runningFile.dispose();
		}
	}

	private void stop()
	{
		// The thread is interrupted and the harvester is also told to stop, since interrupting the
		// thread alone may not end the harvest.
		if (harvestingThread != null)
			harvestingThread.interrupt();
		if (harvester != null)
		{
			log.info("Stopping harvesting process.");
			harvester.interruptHarvest();
		}
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void run()
	{
		try
		{
			log.info("Start running HarvestManager.");
			harvestingThread = new Thread(() ->
			{
				try
				{
					harvester.harvest(catalogue);
				}
				catch (Exception e)
				{
					// After a failure the harvester is asked to stop; the polling loop in run()
					// still ends only once isHarvesterRunning() returns false.
					harvester.interruptHarvest();
					log.error(e.getMessage());
				}
			}, "_harvestingThread");
			harvestingThread.start();

			long startTime = System.currentTimeMillis();
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			// The elapsed milliseconds are formatted as a Date in GMT so the output is a duration
			// rather than a clock time; 3725000 ms shows as 01:02:05. Runs of 24 hours or more
			// wrap back to 00.
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			int logCounter = 0;
			running = true;

			while (running)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep does not leave the loop; it asks the harvester to stop
					// and keeps polling until it reports finished.
					harvester.interruptHarvest();
				}

				// The post-increment compares the old value, so the test first passes when the
				// counter is 11, on the twelfth pass. After the reset to 0, the status line prints
				// about every 12 seconds.
				if (logCounter++ > 10)
				{
					createInfoMessage(startTime, timeFormat);
					System.out.println(message);
					log.debug(message);
					logCounter = 0;
				}

				running = harvester.isHarvesterRunning();
			}
			createInfoMessage(startTime, timeFormat);
			System.out.println(message);
			log.info(message);

			// This check runs after the final status line. The exception still passes through the
			// finally block's shutdown() before main exits with status 1.
			if (harvester.finishedWithErrors())
			{
				log.error("Harvester run finished with errors!");
				throw new RuntimeException("Harvester did not finish successfully please check the logs for errors");
			}
			log.info("Finished running HarvestManager.");
		}
		finally
		{
			shutdown();
		}
	}

	private void createInfoMessage(long startTime, SimpleDateFormat timeFormat)
	{
		message = String.format("Harvesting status=%s, FileScan status=%s, size insert queue=%d, insertions=%d, updates=%d, deletions=%d, runTime=%s, scannedFilesCount=%s",
			harvester.isHarvesterRunning() ? "running" : "finished",
			harvester.isFileScanRunning() ? "running" : "finished",
			harvester.getSizeInsertQueue(),
			harvester.getInsertionsCount(),
			harvester.getUpdatesCount(),
			harvester.getDeletionsCount(),
			timeFormat.format(new Date(System.currentTimeMillis() - startTime)),
			harvester.getScannedFilesCount());
	}

	/**
	 * The configuration is loaded before the lock is taken, so a bad configuration fails without
	 * creating the lock file. Any IOException while creating the lock is reported as another
	 * process already running.
	 */
	public HarvestRunner(File configFile)
	{
		if (configFile == null)
			throw new IllegalArgumentException("configFile == null");
		if (!configFile.exists())
			throw new IllegalArgumentException("configFile does not exist: " + configFile.getAbsolutePath());
		try
		{
			loadConfiguration(configFile);
		}
		catch (IOException e)
		{
			throw new RuntimeException(String.format("Error loading configuration file %s: %s", configFile.getAbsolutePath(), e .getMessage()));
		}
		catch (SVNException e)
		{
			throw new RuntimeException("Error when trying to load the archive config", e);
		}

		try
		{
			runningFile = new LockFile(new File(configFile.getParent(), "HarvestRunner_running"));
		}
		catch (IOException e)
		{
			throw new RuntimeException("HarvestRunner process is already running! Cannot start a new process until the running process is completed!");
		}
	}

	/**
	 * Builds the catalogue first, then the harvester. A missing catalogue or harvester section
	 * raises an IOException, which the handler at the end rewraps with the file name.
	 */
	private void loadConfiguration(File configFile) throws IOException, SVNException
	{
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		try
		{
			ArchiveServerComplexType harvestManagerComplexType = ArchiveCastorUtils.unmarshal(reader, configFile.getPath(), ArchiveServerComplexType.class);

			CatalogueComplexType catalogueComplexType = harvestManagerComplexType.getCatalogue();
			if (catalogueComplexType == null)
				throw new IOException(String.format("Missing catalogue configuration in configFile %s!", configFile.getAbsolutePath()));
			GeonetworkCatalogueComplexType geonetwork = catalogueComplexType.getGeonetwork();
			UserPassword userPassword = ArchiveUtil.getUserPassword(geonetwork.getUserAndPassword());
			catalogue = new GeonetworkCatalogue(
				geonetwork.getBaseUrl(),
				geonetwork.getGroupName(),
				userPassword.getUser(),
				userPassword.getPassword());

			// The connection and read timeouts are set only when the configuration gives them;
			// otherwise GeonetworkCatalogue keeps its own values.
			if (geonetwork.hasConnectionTimeoutMillis())
				((GeonetworkCatalogue)catalogue).setConnectTimeoutMillis(geonetwork.getConnectionTimeoutMillis());

			if (geonetwork.hasReadTimeoutMillis())
				((GeonetworkCatalogue)catalogue).setReadTimeoutMillis(geonetwork.getReadTimeoutMillis());

			HarvesterComplexType harvesterComplexType = harvestManagerComplexType.getHarvester();
			if (harvesterComplexType == null)
				throw new IOException(String.format("Missing harvester configuration in configFile %s!", configFile.getAbsolutePath()));
			DataSourceComplexType dataSource = harvestManagerComplexType.getDataSource();
			String baseUrlFileServer = dataSource.getBaseUrlFileServer();
			String baseUrlArchiveData = dataSource.getBaseUrlArchiveData();
			ArchiveSvnRepository archiveSvnRepository = null;
			// The SVN repository is optional; without it the harvester receives null.
			if (dataSource.getSvnRepository() != null)
			{
				String baseUrlSvnArchiveData = dataSource.getSvnRepository().getUrlSvnRepository();
				UserPassword userPasswordSvn = ArchiveUtil.getUserPassword(dataSource.getSvnRepository().getUserAndPassword());
				archiveSvnRepository = new ArchiveSvnRepository(userPasswordSvn, baseUrlSvnArchiveData);
			}
			harvester = new GeoNetworkHarvester(baseUrlFileServer, baseUrlArchiveData, archiveSvnRepository);

			ArchiveMetaDataHarvesterComplexType archiveMetaDataHarvester = harvesterComplexType.getArchiveMetaDataHarvester();
			if (archiveMetaDataHarvester.hasUpdateExistingRecords())
				((GeoNetworkHarvester) harvester).setUpdateAllRecords(archiveMetaDataHarvester.getUpdateExistingRecords());
			if (archiveMetaDataHarvester.getHarvestSubDirectory() != null)
				((GeoNetworkHarvester) harvester).setArchiveSubDirectory(archiveMetaDataHarvester.getHarvestSubDirectory());

		}
		catch (IOException e)
		{
			// Only IOExceptions are rewrapped here, keeping the original exception's text.
			// SVNException passes straight to the constructor, which wraps it with its cause.
			throw new IOException(String.format("Error when trying to un marshal configuration file %s: %s", configFile.getAbsoluteFile(), e));
		}
	}

}
