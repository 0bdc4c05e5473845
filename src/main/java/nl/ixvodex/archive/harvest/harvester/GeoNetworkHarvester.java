/*
 * Copies metadata records from a local archive directory tree, and optionally from an SVN
 * repository, into a destination catalogue. harvest starts two threads that share three concurrent
 * queues. A loader thread scans SVN first and then the file tree, queueing each metaData.xml for
 * insert or update and each recordId file whose directory has no metadata for deletion. A
 * processing thread drains the queues into the catalogue. After an insert, the returned id is
 * stored as an "<id>.recordId" file next to the metadata, and later scans use that file to choose
 * update over insert. Volatile flags coordinate the two threads and report status.
 */
package nl.ixvodex.archive.harvest.harvester;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.naming.AuthenticationException;

import nl.ixvodex.archive.harvest.catalogues.Catalogue;
import nl.ixvodex.archive.harvest.metadatasource.RecordIdSource;
import nl.ixvodex.archive.harvest.svn.ArchiveSvnRepository;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.FileUtils;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class GeoNetworkHarvester implements Harvester
{
    private final static Logger log = Logger.getLogger(GeoNetworkHarvester.class.getName());
    /**
     * Used both to build names as "<id>.recordId" and to match files by suffix, so any name ending
     * in "recordId" counts, with or without a dot.
     */
    private static final String RECORD_ID_FILE_EXT = "recordId";
    private final String threddsFileServerRootUrl;
    private final ArchiveSvnRepository archiveSvnRepository;
    private final String archiveMetaDataRootUrl;
    /**
     * Assigned in harvest and only read afterwards by the processing thread.
     */
    private Catalogue destinationCatalogue = null;
    /**
     * The three queues are filled by the loader thread and drained by the processing thread, so
     * they are lock-free concurrent queues rather than plain lists.
     */
    private final ConcurrentLinkedQueue<GeoNetworkMetaDataWrapper> insertRecordsQueue;
    private final ConcurrentLinkedQueue<GeoNetworkMetaDataWrapper> updateRecordsQueue;
    private final ConcurrentLinkedQueue<RecordIdSource> deleteRecordsQueue;
    /**
     * Set by interruptHarvest or by a failed insert or update; it ends the processing loop, the
     * file walk and the waiting in waitForQueue.
     */
    private volatile boolean interruptHarvest = false;
    /**
     * True from harvest until the processing thread exits, whatever the reason.
     */
    private volatile boolean running = false;
    private volatile boolean finishedWithErrors = false;
    /**
     * Stays true until the loader thread has finished both scans; the processing thread only exits
     * on empty queues once this is false.
     */
    private volatile boolean scanRunning = false;
    /**
     * The counters are written only by the processing thread, after a catalogue call succeeds.
     */
    private int deleteCount = 0;
    private int insertCount = 0;
    private int updateCount = 0;
    /**
     * When true, the local scan re-queues every metaData.xml that has a recordId file, ignoring
     * timestamps; the SVN scan does not read it.
     */
    private boolean updateAll = false;
    /**
     * Resolved from archiveMetaDataRootUrl on each harvest call; it is also the upper bound for
     * pruning empty directories.
     */
    private File rootDir = null;
    /**
     * Relative to rootDir; null means the whole root is scanned.
     */
    private String archiveSubDirectory = null;
    private Thread processingThread = null;
    private Thread loadDataThread = null;
    /**
     * Counts every regular file the visitor sees, not only metadata files.
     */
    private int scannedFilesCount = 0;

    /**
     * The two URLs are required, but archiveSvnRepository may be null, in which case the SVN pass
     * is skipped.
     */
    public GeoNetworkHarvester( String threddsServerRootUrl, String archiveMetaDataRootUrl,
                                ArchiveSvnRepository archiveSvnRepository )
    {
        if ( threddsServerRootUrl == null )
            throw new IllegalArgumentException( "threddsServerRootUrl == null" );

        if ( archiveMetaDataRootUrl == null )
            throw new IllegalArgumentException( "archiveMetaDataRootUrlPath == null" );

        threddsFileServerRootUrl = threddsServerRootUrl;
        this.archiveMetaDataRootUrl = archiveMetaDataRootUrl;
        this.archiveSvnRepository = archiveSvnRepository;
        insertRecordsQueue = new ConcurrentLinkedQueue<>();
        deleteRecordsQueue = new ConcurrentLinkedQueue<>();
        updateRecordsQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns as soon as both threads are started, so callers poll isHarvesterRunning and
     * finishedWithErrors for the outcome. running and scanRunning are set before the threads
     * start, so a poll right after this call already sees the harvest as running.
     */
    public void harvest( Catalogue destination )
    {
        if ( destination == null )
            throw new IllegalArgumentException( "destination == null" );

        rootDir = ArchiveUtil.convertFileUrlToFile( archiveMetaDataRootUrl );
        running = true;
        scanRunning = true;
        log.info( "Starting harvesting process" );
        this.destinationCatalogue = destination;

        // The SVN pass runs before the local walk; a failure there marks the harvest as having
        // errors, but the local scan still runs.
        loadDataThread = new Thread( new Runnable()
        {
            public void run()
            {
                if ( archiveSvnRepository != null )
                {
                    log.info( "Start searching for data in svn repository:" + archiveSvnRepository.getUrl() );
                    try
                    {
                        harvestSvnRepository();
                    }
                    catch ( SVNException | IOException e )
                    {
                        finishedWithErrors = true;
                        log.error( "Error when trying to harvest the svn repository", e );
                    }
                }

                Path path;
                if ( archiveSubDirectory != null )
                {
                    path = new File( rootDir, archiveSubDirectory ).toPath();
                }
                else
                {
                    path = rootDir.toPath();
                }
                log.info( "Start searching for files in directory:" + path );
                try
                {
                    // Errors inside the visitor are caught per file. An IOException here ends the
                    // whole walk, for example when the start path cannot be read, because
                    // SimpleFileVisitor rethrows failures to visit a file.
                    Files.walkFileTree( path, metaDataFileVisitor );
                }
                catch ( IOException e )
                {
                    finishedWithErrors = true;
                    log.error(
                        String.format( "Error walking through file tree %s: %s", rootDir.getAbsolutePath(), e.getMessage() ) );
                }
                finally
                {
                    // Cleared even when the walk fails; otherwise the processing thread would keep
                    // sleeping on empty queues and never exit.
                    scanRunning = false;
                }
                log.info( "Finished searching for files in directory:" + path );
            }
        }, "_loadDataThread" );

        // Each pass takes at most one record from each queue in turn, so inserts, updates and
        // deletes move forward together.
        processingThread = new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    while ( !interruptHarvest )
                    {
                        boolean empty = true;
                        // read before the queues: once the scan has ended, all its records are in them
                        boolean scanning = scanRunning;

                        if ( !insertRecordsQueue.isEmpty() )
                        {
                            empty = false;
                            insertRecord();
                        }

                        if ( !updateRecordsQueue.isEmpty() )
                        {
                            empty = false;
                            updateRecord();
                        }

                        if ( !deleteRecordsQueue.isEmpty() )
                        {
                            empty = false;
                            deleteRecord();
                        }

                        // The loop exits only when one pass found all three queues empty and the
                        // scan had already ended before they were checked. Any other empty pass
                        // sleeps for 100 ms and tries again.
                        if ( empty )
                        {
                            if ( scanning )
                            {
                                try
                                {
                                    Thread.sleep( 100 );
                                }
                                catch ( InterruptedException e )
                                {
                                    break;
                                }
                            }
                            else
                            {
                                log.info( "Finished processing metaData records." );
                                break;
                            }
                        }
                    }
                }
                catch ( Exception e )
                {
                    finishedWithErrors = true;
                    log.error( "Stopping Harvester process: " + e.getMessage() );
                }
                finally
                {
                    running = false;
                }
            }
        }, "processingThread" );

        loadDataThread.start();
        processingThread.start();
    }

    /**
     * Walks the repository depth-first at the head revision (-1). Revision numbers replace
     * timestamps here. For example, a recordId file at revision 12 and a metaData.xml at revision
     * 15 queue an update with that id, while a recordId file at revision 15 or later means the
     * record is skipped. A metaData.xml without a recordId file is queued for insert, and a
     * recordId file without a metaData.xml is queued for deletion. If several entries end in the
     * suffix, the last one listed is used.
     */
    public void harvestSvnDirectory( SVNRepository repository, String recPath ) throws SVNException, IOException
    {
    	@SuppressWarnings("rawtypes")
		Collection entryList = repository.getDir( recPath, -1, null, (Collection) null );
        SVNDirEntry metaDataFile = null;
        SVNDirEntry recordIdFile = null;
        List<SVNDirEntry> subdirectoryList = new ArrayList<>();

        for ( Object entry : entryList)
        {
            SVNDirEntry dirEntry = (SVNDirEntry) entry;
            if ( dirEntry.getName().equals( "metaData.xml" ) )
                metaDataFile = dirEntry;

            if ( dirEntry.getName().endsWith( RECORD_ID_FILE_EXT ) )
                recordIdFile = dirEntry;

            if ( dirEntry.getKind() == SVNNodeKind.DIR )
            {
                subdirectoryList.add( dirEntry );
            }
        }

        if ( metaDataFile != null )
        {
            String recordId = getRecordId( recordIdFile );
            // recordId is null exactly when recordIdFile is null, so the short-circuit keeps
            // getRevision from being called on null.
            boolean update = recordId == null || recordIdFile.getRevision() < metaDataFile.getRevision();
            if ( update )
                readMetaDataFile( metaDataFile, repository, archiveSvnRepository.getUrl(), recordId );
        }
        
        if ( metaDataFile == null && recordIdFile != null ) {
            deleteRecordsQueue.offer( new RecordIdSource( recordIdFile ) );
        }

        for ( SVNDirEntry subdirectory : subdirectoryList )
        {
            // The root path is "", so children become "a", then "a/b", with no leading slash.
            harvestSvnDirectory( repository, recPath.equals("") ? subdirectory.getName() : recPath + "/" + subdirectory.getName() );
        }
    }

    /**
     * A null result means there is no recordId file, which readMetaDataFile and addToQueue treat
     * as an insert.
     */
    private static String getRecordId( SVNDirEntry recordIdFile )
    {
        if ( recordIdFile != null )
        {
            return FileUtils.getNameWithoutExt( recordIdFile.getName() );
        }
        return null;
    }

    private
            void
            harvestSvnRepository() throws SVNException, IOException
    {
        harvestSvnDirectory( archiveSvnRepository.getSvnRepository(), "" );
    }

    /**
     * Deletes from the catalogue first and only then removes the recordId file. If the catalogue
     * call fails, the file stays and a later scan queues the deletion again. Only an
     * AuthenticationException stops processing; other errors are logged and the harvest goes on.
     */
    private
            void
            deleteRecord() throws AuthenticationException
    {
        RecordIdSource recordIdSource = deleteRecordsQueue.poll();
        try
        {
            String recordId = recordIdSource.getRecordId();
            if ( log.isDebugEnabled() )
                log.debug( String.format( "Deleting metaData record %s: %s", recordId, recordIdSource ) );

            destinationCatalogue.deleteMetaData( recordId );
            // Counted before the file is removed, so the count reflects catalogue deletions even
            // if the file cleanup fails.
            deleteCount++;
            deleteRecordIdFile( recordIdSource );
            deleteDirectoryIfEmpty( recordIdSource.getRecordIdFile(), rootDir );
        }
        catch ( AuthenticationException error )
        {
            throw error;
        }
        catch ( Exception e )
        {
            log.warn(
                String.format( "Error deleting recordIdFile %s: %s", recordIdSource, e.getMessage() ) );
        }
    }
    
    /**
     * Records that came from SVN have no local file, so there is nothing to prune.
     */
    private static void deleteDirectoryIfEmpty( File recordIdFile, File root ) throws IOException
    {
        if ( recordIdFile == null )
        {
            return;
        }
        File parentFile = recordIdFile.getParentFile();
        deleteParent( parentFile, root.getAbsoluteFile() );
    }

    /**
     * Deletes dir if it is empty and lies strictly below root, then repeats for its parent. It
     * stops at the first non-empty directory, at a path that is not a directory (listFiles returns
     * null), or at root itself. For example, with root /arch and an empty /arch/a/b, both
     * /arch/a/b and (if then empty) /arch/a are removed, but /arch is kept because "/arch" does
     * not start with "/arch/".
     */
    private static boolean deleteParent( File dir, File root ) throws IOException
    {
        File parentFile = dir.getParentFile();
        File[] files = dir.listFiles();
        if ( files != null && files.length == 0 && dir.getAbsolutePath().startsWith( root.getPath() + File.separator ) )
        {
            FileUtils.delete( dir );
            return deleteParent( parentFile, root );
        }
        return false;
    }

    /**
     * On success, the local recordId file is touched so its timestamp is no older than the
     * metadata, and the next scan skips the record. On any other failure, the recordId file is
     * removed so a later scan queues the metadata as a new insert, and the whole harvest is
     * stopped.
     */
    private
            void
            updateRecord() throws AuthenticationException
    {
        GeoNetworkMetaDataWrapper metaData = updateRecordsQueue.poll();
        try
        {
            destinationCatalogue.updateMetaData( metaData.getRecordId(), metaData );
            if ( metaData.getMetaDataFile() != null )
                updateRecordIdModificationTime( metaData );
            updateCount++;
        }
        catch ( AuthenticationException error )
        {
            throw error;
        }
        catch ( Exception e )
        {
            String message = String.format( "Error updating metaData record %s: %s", metaData.getMetaDataFile(),
                                            e.getMessage() );
            log.error( message, e );

            // delete the corresponding recordId file.
            if ( metaData.getMetaDataFile() != null )
            {
                // Rebuilds the name in the same "<id>.recordId" form that writeRecordIdToFile
                // uses.
                File recordIdFile = new File( metaData.getMetaDataFile().getParent(),
                                               metaData.getRecordId() + "." + RECORD_ID_FILE_EXT );
                try
                {
                    deleteRecordIdFile( new RecordIdSource( recordIdFile ) );
                    log.debug( "Successfully deleted bad recordId file: " + recordIdFile.getAbsolutePath() );
                }
                catch ( Exception e1 )
                {
                    log.warn( String.format( "Error deleting bad recordId file %s: %s",
                                             recordIdFile.getAbsolutePath(), e1.getMessage() ) );
                }
            }

            finishedWithErrors = true;
            interruptHarvest = true;
        }
    }

    /**
     * The catalogue returns the new id, which is then stored next to the metadata, either as a
     * local file or as an SVN commit. A failure while writing the id is handled like a failed
     * insert.
     */
    private
            void
            insertRecord() throws AuthenticationException
    {
        GeoNetworkMetaDataWrapper insertData = insertRecordsQueue.poll();
        try
        {
            String recordId = destinationCatalogue.insertMetaData( insertData );
            if ( insertData.getMetaDataFile() != null )
                writeRecordIdToFile( recordId, insertData.getMetaDataFile() );
            else
                writeRecordIdToSvnRepository( insertData.getSvnDirEntry(), recordId );
            insertCount++;
        }
        catch ( AuthenticationException error )
        {
            throw error;
        }
        catch ( Exception e )
        {
            // A timeout pauses processing for 30 minutes (1,800,000 ms) and drops this record
            // without setting any error flag. The record still has no recordId, so a later harvest
            // queues it for insert again. interruptHarvest cuts the pause short by interrupting
            // the thread.
            if ( e.getMessage() != null && e.getMessage().contains( "timed out" ) )
            {
                log.error( "Error detected while trying to insert metaData record",
                           e );
                try
                {
                    Thread.sleep( 1800000 );
                    return;
                }
                catch ( InterruptedException ie )
                {
                    return;
                }
            }
            else
            {
                // Local records are reported by absolute path, SVN records by their
                // repository-relative path.
                String url = insertData.getMetaDataFile() != null ? insertData
                    .getMetaDataFile().getAbsolutePath() : insertData.getSvnDirEntry().getRelativePath();
                String message = String.format( "Error inserting metaData record %s: %s", url, e.getMessage() );
                log.error( message, e );
                finishedWithErrors = true;
                interruptHarvest = true;
            }
        }
    }

    /**
     * Commits an "<id>.recordId" file beside the record's metaData.xml in a single commit. The
     * editor calls must follow this order: open the root, open the parent folders, add the file,
     * send its content, close the file, close each opened folder, then close the edit. Any failure
     * aborts the edit before rethrowing, so no half-built commit stays open.
     */
    private void writeRecordIdToSvnRepository( SVNDirEntry svnDirEntry, String recordId ) throws SVNException
    {
        SVNRepository repository = archiveSvnRepository.getSvnRepository();
        ISVNEditor editor = repository.getCommitEditor( "Commit message.", null );
        try
        {
            // start a commit edit operation
            editor.openRoot( -1 );

            //construct the file name 
            String relPath = ArchiveUtil.getRelativePathInSvnRepository( repository, svnDirEntry );
            // For example, "a/b/metaData.xml" with id 42 becomes "a/b/42.recordId".
            String newRecordFile = relPath.replace( "metaData.xml", recordId + "." + RECORD_ID_FILE_EXT );
            // The returned count is how many closeDir calls the loop below must make.
            int openedFolders = ArchiveUtil.openFoldersInSvnRepository( editor, newRecordFile );
            editor.addFile( newRecordFile, null, -1 );
            editor.applyTextDelta( newRecordFile, null );

            // The SVN file is left empty; the id is carried only in its name, which is where
            // getRecordId reads it from.
            String sourceData = "";
            SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
            // With the checksum flag set, sendDelta returns the MD5 that closeFile checks the
            // content against.
            String checksum = deltaGenerator.sendDelta( newRecordFile, new ByteArrayInputStream(
                sourceData.getBytes() ), editor, true );

            editor.closeFile( newRecordFile, checksum );

            for ( int i = 0; i < openedFolders; i++ )
                editor.closeDir();
            editor.closeEdit();
        }
        catch ( SVNException | RuntimeException e )
        {
            editor.abortEdit();
            throw e;
        }
    }

    /**
     * If the timestamp cannot be set, only a warning is logged, and the next scan will queue the
     * same update again.
     */
    private static
            void
            updateRecordIdModificationTime( GeoNetworkMetaDataWrapper metaData )
    {
        String recordId = metaData.getRecordId();
        File parentFile = metaData.getMetaDataFile().getParentFile();
        File recordIdFile = new File( parentFile, recordId + "." + RECORD_ID_FILE_EXT );

        if ( !recordIdFile.setLastModified( System.currentTimeMillis() ) )
            log.warn( "Could not update modification time of recordId file " + recordIdFile.getAbsolutePath() );
    }

    /**
     * For each metaData.xml (name matched case-insensitively), the sibling recordId files decide
     * the action. For example, metadata modified at 1500 and a recordId file at 1200 queue an
     * update with the id from the file name, while metadata at 1000 is skipped unless updateAll is
     * set. With no recordId file the metadata is queued for insert. An error on one file is logged
     * and the walk continues.
     */
    private final FileVisitor<Path> metaDataFileVisitor =
            new SimpleFileVisitor<Path>()
            {
                @Override
                public
                        FileVisitResult
                        visitFile( Path path, BasicFileAttributes attrs )
                {
                    try
                    {
                        // Checked once per file, so an interrupt ends the walk at the next file
                        // visited.
                        if ( interruptHarvest )
                        {
                            log.info( "Harvester interrupted. Stopping file scan." );
                            return FileVisitResult.TERMINATE;
                        }

                        File file = path.toFile();

                        scannedFilesCount++;

                        if ( "metaData.xml".equalsIgnoreCase( file.getName() ) )
                        {
                            // listFiles gives no ordering, so when there are several recordId
                            // files, which one counts as first is not fixed.
                            File[] recordIdFiles = getRecordIdFiles( file.getParentFile() );
                            String recordId = null;
                            if ( recordIdFiles != null && recordIdFiles.length > 0 )
                            {
                                if ( recordIdFiles.length > 1 )
                                    log.warn( "Found multiple recordIdFiles in directory " + file.getParent() );

                                if ( !updateAll && file.lastModified() <= recordIdFiles[0].lastModified() )
                                    return FileVisitResult.CONTINUE;

                                recordId = getRecordIdFromFile( recordIdFiles[0] );
                            }
                            readMetaDataFile( file, threddsFileServerRootUrl, archiveMetaDataRootUrl, recordId );
                        }
                        else if ( RECORD_ID_FILE_EXT.equalsIgnoreCase( FileUtils.getFileExt( file ) ) )
                        {
                            readRecordIdFile( file );
                        }
                    }
                    catch ( Exception e )
                    {
                        log.error( "Error when trying to read events file "
                                          + path.toString(), e );
                    }

                    return FileVisitResult.CONTINUE;
                }
            };

    /**
     * Sets the flag, then gives each thread up to one second to stop on its own before
     * interrupting it. The interrupt wakes it from the polling sleep, from waitForQueue, or from
     * the 30-minute pause after a timeout. It does nothing more if harvest has never been called,
     * and interruptions of the calling thread are ignored.
     */
    @Override
    public
            void
            interruptHarvest()
    {
        interruptHarvest = true;
        if ( loadDataThread == null || processingThread == null )
            return;
        try
        {
            loadDataThread.join( 1000 );
            if ( loadDataThread.isAlive() )
                loadDataThread.interrupt();
        }
        catch ( InterruptedException e )
        {
        }

        try
        {
            processingThread.join( 1000 );
            if ( processingThread.isAlive() )
                processingThread.interrupt();
        }
        catch ( InterruptedException e )
        {
        }
    }

    @Override
    public
            boolean
            isHarvesterRunning()
    {
        return running;
    }

    @Override
    public
            boolean
            finishedWithErrors()
    {
        return finishedWithErrors;
    }

    @Override
    public boolean isFileScanRunning()
    {
        return scanRunning;
    }

    public
            int
            getDeletionsCount()
    {
        return deleteCount;
    }

    public
            int
            getInsertionsCount()
    {
        return insertCount;
    }

    @Override
    public int getSizeInsertQueue()
    {
        // ConcurrentLinkedQueue.size walks the whole queue, so this costs time in proportion to
        // its length.
        return insertRecordsQueue.size();
    }

    public
            int
            getUpdatesCount()
    {
        return updateCount;
    }

    /**
     * When the directory still has a metaData.xml, the visit to that file handles the record, so
     * only a recordId file left on its own is queued for deletion.
     */
    private
            void
            readRecordIdFile( File recordIdFile )
    {
        if ( log.isDebugEnabled() )
            log.debug( "Found recordId file " + recordIdFile );

        if ( new File( recordIdFile.getParentFile(), "metaData.xml" ).exists() )
            return;

        if ( log.isDebugEnabled() )
            log.debug( "Adding recordId file to deletion queue " + recordIdFile );

        deleteRecordsQueue.offer( new RecordIdSource( recordIdFile ) );
    }

    /**
     * Called on the loader thread, so waitForQueue throttles the scan rather than the processing.
     * A null wrapper means the schema is not supported and the file is skipped. Load errors are
     * only logged and do not mark the harvest as failed.
     */
    private
            void
            readMetaDataFile( File metaDataFile, String fileServerUrl,
                              String archiveMetaDataRootUrl,
                              String recordId )
    {
        waitForQueue();
        // queue the metaData.xml file for insertion or update in the catalogue
        try
        {
            GeoNetworkMetaDataWrapper geoNetworkMetaDataWrapper = GeoNetworkMetaDataWrapper.createInstance(
                metaDataFile, fileServerUrl, archiveMetaDataRootUrl );
            if ( geoNetworkMetaDataWrapper == null )
            {
                log.debug( "Skipping metadata file with unsupported schema " + metaDataFile );
                return;
            }
            addToQueue( geoNetworkMetaDataWrapper.getMetaDataFile().getAbsolutePath(), recordId,
                        geoNetworkMetaDataWrapper );
        }
        catch ( Exception e )
        {
            log.error( String.format( "Unable to load metadata file %s: %s",
                                      metaDataFile, e.getMessage() ) );
        }
    }

    /**
     * Blocks while any queue holds more than 300 records. It returns when the queues fall below
     * that, when the harvest is interrupted, or when the thread is interrupted.
     */
    private void waitForQueue()
    {
        while ( ( insertRecordsQueue.size() > 300 ||
            updateRecordsQueue.size() > 300 ||
            deleteRecordsQueue.size() > 300 ) && !interruptHarvest )
        {
            log.debug( "Too many records are currently queued for processing waiting..." );
            try
            {
                Thread.sleep( 1000 );
            }
            catch ( InterruptedException e )
            {
                return;
            }
        }
    }

    /**
     * The repository's own location is used as the root URL. Here a null wrapper is dropped by
     * addToQueue instead of being checked first.
     */
    private
            void
            readMetaDataFile( SVNDirEntry metaDataFile, SVNRepository repository,
                              String archiveMetaDataRootUrl,
                              String recordId )
    {
        waitForQueue();

        // queue the metaData.xml file for insertion or update in the catalogue
        try
        {
            String rootUrl = repository != null ? repository.getLocation().toString() : archiveMetaDataRootUrl;
            GeoNetworkMetaDataWrapper geoNetworkMetaDataWrapper = GeoNetworkMetaDataWrapper.createInstance(
                metaDataFile, rootUrl, archiveMetaDataRootUrl, repository );
            addToQueue( metaDataFile.getRelativePath(), recordId, geoNetworkMetaDataWrapper );
        }
        catch ( Exception e )
        {
            log.error( String.format( "Unable to load metadata file %s: %s",
                                      metaDataFile, e.getMessage() ) );
        }
    }

    /**
     * A known recordId sends the wrapper to the update queue, with the id stored on it; otherwise
     * it goes to the insert queue. A null wrapper is ignored.
     */
    private void addToQueue( String fileName, String recordId,
                             GeoNetworkMetaDataWrapper geoNetworkMetaDataWrapper )
    {
        if ( geoNetworkMetaDataWrapper != null )
        {
            if ( recordId != null )
            {
                geoNetworkMetaDataWrapper.setRecordId( recordId );
                if ( log.isDebugEnabled() )
                    log.debug( String.format( "Adding metaData file to update queue %s: %s",
                                              recordId, fileName ) );

                updateRecordsQueue.offer( geoNetworkMetaDataWrapper );
            }
            else
            {
                if ( log.isDebugEnabled() )
                    log.debug( "Adding metaData file to insertion queue: "
                                       + fileName );

                insertRecordsQueue.offer( geoNetworkMetaDataWrapper );
            }
        }
    }

    /**
     * Returns null when the path is not a directory or cannot be listed, which the visitor checks
     * before use.
     */
    private static
            File[]
            getRecordIdFiles( File metadataDirectory )
    {
        return metadataDirectory.listFiles( new FilenameFilter()
        {
            public boolean accept( File dir, String name )
            {
                return name.endsWith( RECORD_ID_FILE_EXT );
            }
        } );
    }

    /**
     * Read by the loader thread during the scan, so it must be set before harvest.
     */
    public void setUpdateAllRecords( boolean update )
    {
        this.updateAll = update;
    }

    /**
     * The id comes from the file name without its extension; the file's content is not read.
     */
    private static
            String
            getRecordIdFromFile( File recordIdFile )
    {
        return FileUtils.getNameWithoutExt( recordIdFile );
    }

    /**
     * Writes the id as the file's content too, replacing any existing file with the same name.
     */
    private static void writeRecordIdToFile( String recordId, File metaDataFile ) throws IOException
    {
        File folder = metaDataFile.getParentFile();
        final String recordIdFileName = recordId + "." + RECORD_ID_FILE_EXT;
        try ( FileWriter fileWriter = new FileWriter( new File( folder, recordIdFileName ) ) )
        {
            fileWriter.write( recordId );
        }
    }

    /**
     * A local file that cannot be deleted raises an IOException. Sources without a local file are
     * removed from the SVN repository instead.
     */
    private void deleteRecordIdFile( RecordIdSource recordIdSource ) throws IOException
    {
        if ( recordIdSource.getRecordIdFile() != null )
        {
            if ( !recordIdSource.getRecordIdFile().delete() )
                throw new IOException( "Failed to delete record id file " + recordIdSource );
        }
        else
        {
            ArchiveUtil.deleteRecordIdFromSvnRepository( recordIdSource.getSvnDirEntry(),
                                                         archiveSvnRepository.getSvnRepository() );
        }
    }

    /**
     * Read when the loader thread starts, so it must be set before harvest.
     */
    public void setArchiveSubDirectory( String subdirectory )
    {
        this.archiveSubDirectory = subdirectory;
    }

    @Override
    public
            int
            getScannedFilesCount()
    {
        return scannedFilesCount;
    }
}
