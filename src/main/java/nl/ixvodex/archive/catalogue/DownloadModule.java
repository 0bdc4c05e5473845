/*
 * Fetches archived files to local folders, one base folder per kind of archived data, and maps
 * each data kind to its folder. Most per-event methods first check the event's archive event type
 * and skip events whose type lacks that kind of data. They then ask the catalogue for matching
 * URLs in the event's area and time window. Downloads go into a subfolder named after the event,
 * with spaces turned into underscores. The private download helper normalises each URL and hands
 * it to the catalogue, which does the actual transfer.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadModule {

    private final static Logger log = LogManager.getLogger();


    /**
     * One base folder per data kind, set once in the constructor; per-event downloads create
     * subfolders beneath these.
     */
    private final File downloadFolderRatingCurves;
    private final File downloadFolderSimulated;
    private final File downloadFolderObserved;
    private final File downloadFolderEventAttachment;
    private final File downloadFolderHistoricalEvents;
    private final File downloadFolderExternalForecasts;
    private final File downloadFolderForecasterNotes;
    private final File downloadFolderConfig;
    private final File downloadFolderSnapShots;
    private final File downloadFolderProducts;

    private final ArchiveServer catalogue;
    private final ArchiveEventTypes archiveEventTypes;

    /**
     * All folder parameters are File, so arguments are matched only by position; this order
     * differs from the field order, and the event types and attachment folder come after the
     * products folder.
     */
    public DownloadModule( File downloadFolderExternalForecasts,
                           File downloadFolderRatingCurves,
                           File downloadFolderSimulated,
                           File downloadFolderHistoricalEvents,
                           File downloadFolderForecasterNotes,
                           File downloadFolderObserved,
                           File downloadFolderConfig,
                           File downloadFolderSnapShots,
                           File downloadFolderProducts,

                           ArchiveEventTypes archiveEventTypes ,
                           File downloadFolderEventAttachment,
                           ArchiveServer catalogue) {

        this.downloadFolderRatingCurves = downloadFolderRatingCurves;
        this.downloadFolderForecasterNotes = downloadFolderForecasterNotes;
        this.downloadFolderHistoricalEvents = downloadFolderHistoricalEvents;
        this.downloadFolderExternalForecasts = downloadFolderExternalForecasts;
        this.downloadFolderObserved = downloadFolderObserved;
        this.downloadFolderEventAttachment = downloadFolderEventAttachment;
        this.catalogue = catalogue;
        this.downloadFolderSimulated = downloadFolderSimulated;
        this.downloadFolderConfig = downloadFolderConfig;
        this.downloadFolderProducts = downloadFolderProducts;
        this.downloadFolderSnapShots = downloadFolderSnapShots;

        this.archiveEventTypes = archiveEventTypes;
    }

    /**
     * Only externalForecast and observed are served here, each under a netcdfstorage subfolder;
     * for example, observed with relative path "a/b" gives the observed folder plus
     * netcdfstorage/a/b. Any other type throws a RuntimeException.
     */
    public File getDownloadFolder(OpenArchiveMetaDataWrapper.MetaDataType type ,String relativePath){
        if(type == OpenArchiveMetaDataWrapper.MetaDataType.externalForecast){
            return new File(downloadFolderExternalForecasts,"netcdfstorage"+File.separator+relativePath);
        }
        else if(type == OpenArchiveMetaDataWrapper.MetaDataType.observed){
            return new File(downloadFolderObserved,"netcdfstorage"+File.separator+relativePath);
        }else{
            throw new RuntimeException("not supported");
        }
    }

    /**
     * Returns the configured base folder for the type; for log_messages it builds the folder
     * instead of storing it.
     */
    public File getDownloadFolder(OpenArchiveMetaDataWrapper.MetaDataType type){
       if ( type ==OpenArchiveMetaDataWrapper.MetaDataType.snapshot ){
            return downloadFolderSnapShots;
        }else if (type == OpenArchiveMetaDataWrapper.MetaDataType.log_messages ){
           // log messages are placed in a folder next to the forecaster notes folder
		   return new File(downloadFolderForecasterNotes.getParent(),"logMessages");
       }else if (type == OpenArchiveMetaDataWrapper.MetaDataType.products ){
           return downloadFolderProducts;
        }else if (type == OpenArchiveMetaDataWrapper.MetaDataType.observed){
            return downloadFolderObserved;
        }else if (type == OpenArchiveMetaDataWrapper.MetaDataType.externalForecast){
            return downloadFolderExternalForecasts;
        }else if (type == OpenArchiveMetaDataWrapper.MetaDataType.forecasterNotes){
           return downloadFolderForecasterNotes;
       } else if( type == OpenArchiveMetaDataWrapper.MetaDataType.config){
            return downloadFolderConfig;
        }else if(type == OpenArchiveMetaDataWrapper.MetaDataType.simulated){
            return downloadFolderSimulated;
        }else if( type == OpenArchiveMetaDataWrapper.MetaDataType.ratingcurves){
            return downloadFolderRatingCurves;
        }

        else{
           // Any other type, attachments and historical events among them, has no folder here and
           // yields null, so callers must not pass the result on unchecked.
           return null;
       }
    }

    /**
     * The target folder is resolved first, so unsupported types throw before any URL is built.
     * Spaces become %20 and backslashes become slashes; for example, base B and path "a b\c.nc"
     * give "B/a%20b/c.nc".
     */
    public void downloadFromExternalStorage(OpenArchiveMetaDataWrapper.MetaDataType type , String path , String baseurl , String relativePath) throws MalformedURLException {
        File targetFolder = getDownloadFolder(type,relativePath);
        String urlStr =  baseurl+"/"+  path.replace(" ", "%20").replace("\\", "/");
        URL url = new URL(urlStr);
        ArchiveUtil.download(url,baseurl,targetFolder);
    }

    /**
     * Same URL building as downloadFromExternalStorage, but the target is fixed to the simulated
     * folder's netcdfstorage/aggregationName subfolder.
     */
    public void downloadSimulatedFromExternalNetcdfStorage(String path ,String baseurl , String relativePath , String aggregationName) throws MalformedURLException {
         File targetFolder = new File(downloadFolderSimulated + File.separator +"netcdfstorage"+File.separator+aggregationName);
        String urlStr =  baseurl+"/"+  path.replace(" ", "%20").replace("\\", "/");
        URL url = new URL(urlStr);
        ArchiveUtil.download(url,baseurl,targetFolder);
    }

    /**
     * Resolves the base folder from the type; types without a folder give null here.
     */
    public void download(URL[] urls ,  OpenArchiveMetaDataWrapper.MetaDataType type){
        download(urls , getDownloadFolder(type));
    }

    /**
     * Rating curves are searched by the event's area and start and end times and saved under the
     * event-named subfolder.
     */
    public void downloadRatingCurves(Event[] events) {

        for (Event event : events) {

            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if(!archiveEventType.hasRatingCurves()){
                continue;
            }


            File folder = new File(downloadFolderRatingCurves, replaceSpacesInFolderName( event.getName()));
            URL[] urls = catalogue.searchForURLsInArchive(event.getAreaId() , OpenArchiveMetaDataWrapper.MetaDataType.ratingcurves, event.getStartTime(),event.getEndTime());
            download(urls,folder);
        }
    }

    public void downloadAttachments(Event[] events) {
        catalogue.downloadAttachments(events, downloadFolderEventAttachment);
    }

    /**
     * If the output folder cannot be created, this returns without searching or logging. The
     * logged count is the number of URLs found, not the number of files confirmed on disk.
     */
    public void downloadForecasterNotes(File outputfolder , String areaId , long startTime , long endTime)  {
        if (!ArchiveUtil.createFolder(outputfolder)) return;

        URL[] urls = catalogue.searchForURLsInArchive( areaId ,OpenArchiveMetaDataWrapper.MetaDataType.forecasterNotes,startTime,endTime );
        download(urls,outputfolder);
        log.info("Downloaded " + urls.length + " messages to " + outputfolder);
    }

    /**
     * No event-type check here: every event's file is copied, and its observed data goes into a
     * folder named after the copied file without its extension. An IOException from the copy stops
     * processing of the remaining events.
     */
    public void downloadHistoricalEvents(Event[] events) throws IOException {


        for (Event event : events) {
            File xmlFileUri = new File(downloadFolderHistoricalEvents,event.getFile().getName());
            FileUtils.copy(event.getFile(),xmlFileUri);

            File targetFolder = new File(downloadFolderHistoricalEvents,FileUtils.getNameWithoutExt( xmlFileUri));
            ArchiveUtil.createFolder(targetFolder);
            URL[] urls = catalogue.searchForURLsInArchive(event.getAreaId(),  OpenArchiveMetaDataWrapper.MetaDataType.observed,event.getStartTime(),event.getEndTime() );
            download(urls,targetFolder);
        }
    }


    public void downloadExternalForecasts(Event[] events) {
        for (Event event : events) {
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if(!archiveEventType.hasExternalForecasts()){
                continue;
            }
            URL[] urls = catalogue.searchForURLsInArchive( event.getAreaId(),OpenArchiveMetaDataWrapper.MetaDataType.externalForecast,event.getStartTime(),event.getEndTime() );
            download(urls, new File(downloadFolderExternalForecasts,replaceSpacesInFolderName(event.getName())));
        }

    }

    /**
     * Delegates to the single-folder overload, so each event folder is created before its search
     * and is skipped if creation fails.
     */
    public void downloadForecasterNotes(Event[] events) {
        for (Event event : events) {
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if(!archiveEventType.hasForecasterNotes()){
                continue;
            }
            downloadForecasterNotes(new File(downloadFolderForecasterNotes, replaceSpacesInFolderName(event.getName())) , event.getAreaId() , event.getStartTime(),event.getEndTime());

        }
    }

    public void downloadObservedData(Event[] events) {

        for (Event event : events) {
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
            if(! archiveEventType.hasObservedTimeSeries()){
                continue;
            }

            File folder = new File(downloadFolderObserved, replaceSpacesInFolderName(event.getName()));

            log.info("Start download of observed time series for event " + event.getName());

            URL[] urls = catalogue.searchForURLsInArchive( event.getAreaId(), OpenArchiveMetaDataWrapper.MetaDataType.observed, event.getStartTime(), event.getEndTime());

            download(urls,folder);
        }
    }

    /**
     * Each URL is rebuilt with spaces as %20 and backslashes as slashes before the catalogue
     * downloads it. A MalformedURLException is rethrown unchecked and abandons the remaining URLs.
     * An empty array only logs start and finish; urls must not be null because its length is read
     * first.
     */
    private void download(URL[] urls, File folder) {
        log.info("Starting download of " + urls.length + " files to folder " + folder.getAbsolutePath());

        for(URL plainURL : urls){
            URL correctedURL;
            try {
                correctedURL = new URL(plainURL.toString().replace(" ", "%20").replace("\\", "/"));
                catalogue.downloadData(correctedURL,folder);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }

        }


        log.info("Finished downloading of " + urls.length + " files to folder " + folder.getAbsolutePath());
    }

    /**
     * Only spaces are replaced; for example, "North Sea event" becomes "North_Sea_event", and all
     * other characters stay as they are.
     */
    private static String replaceSpacesInFolderName(String name){
        return name.replace(" ", "_");
    }

    /**
     * hasForecastData only decides whether the event is processed; it is not passed to
     * readForecasts, which receives the simulated, module-state, modifier and report flags.
     * Results go into the event-named subfolder of the simulated folder.
     */
    public void downloadForecastsForEvents(Event[] events) {

        for (Event event : events) {
            ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());

            if(!(archiveEventType.hasReports() || archiveEventType.hasForecastData())){
               // when there are no reports and also no forecast data
                continue;
            }
            log.info("Start download for event:" + event.getName());

            URL[]urls = catalogue.readForecasts( event.getAreaId() , event.getStartTime(),event.getEndTime() , archiveEventType.hasSimulatedTimeSeries(),
                    archiveEventType.hasModuleStates(),archiveEventType.hasModifiers(),archiveEventType.hasReports());

            download(urls, new File(downloadFolderSimulated, replaceSpacesInFolderName(event.getName())) );
            log.info("Download for event:" + event.getName() + " is finished");

        }
    }

    /**
     * Passes through the catalogue's file server base URL.
     */
    public String getCatalogueURL() {
        return catalogue.getBaseURLFileServer();
    }
}
