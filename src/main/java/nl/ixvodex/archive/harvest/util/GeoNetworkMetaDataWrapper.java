/*
 * Wraps one parsed archive metadata record and exposes the values a catalog entry needs: title,
 * keywords, temporal extent, resource link, name, description and size. The two createInstance
 * factories read either a local metadata file or an SVN entry, pick a reader by the XML schema
 * name, and return null for an unknown schema or an empty read. The constructor fixes the metadata
 * directory path once, relative to the archive root for local files or as the full SVN URL
 * otherwise. Title, keyword and extent queries depend on the identification index, and resource
 * queries depend on the distribution index. Distribution index 0 always means the metadata file
 * itself. Because the indices, record id and SimpleDateFormat are mutable instance state, one
 * instance should not serve concurrent callers.
 */
package nl.ixvodex.archive.harvest.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.AbsoluteURLProvider;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaDataReader;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataReader;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaData;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaDataReader;
import nl.ixvodex.archive.util.metadata.observed.MetaDataReader;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archive.util.metadata.product.ProductMetaDataReader;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataReader;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaDataReader;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaData;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaDataReader;
import nl.ixvodex.archive.util.metadata.wti.WtiMetaData;
import nl.ixvodex.archive.util.metadata.wti.WtiMetaDataReader;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.XmlUtils;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GeoNetworkMetaDataWrapper {

    final private MetaData  metaData;
    final private String fileServerRootUrl;
    final private String archiveMetaDataRootUrl;

    public static enum MetaDataTypes {
        forecasterNotes,
        ratingcurves,
        observed,
        simulated,
        reports,
        modifiers,
        simulated_time_series,
        states,
        externalForecast,
        config,
        snapshot,
        products
    }

    public static enum ResourceType {
        timeseries_grid,
        timeseries_scalar,
        state,
        report,
        modifier,
        runinfo,
        metadata,
        config,
        ratingcurve,
        message,
        snapshot,
        products
    }

    /**
     * Stays null until setRecordId is called; nothing in this class derives it.
     */
    private String recordId = null;

    /**
     * Either a path like "/obs/run1" relative to the archive root, or the SVN URL of the entry's
     * directory; fixed at construction.
     */
    final private String relativePathToMetaData;
    /**
     * Both counts are copied from the metadata at construction, so later changes to the wrapped
     * object are not reflected.
     */
    final private int identificationInfoCount;
    final private int distributionInfoCount;

    /**
     * -1 means "not yet set"; the getters that depend on these indices throw IllegalStateException
     * while they hold it.
     */
    private int distributionInfoIndex = -1;
    private int identificationInfoIndex = -1;

    /**
     * SimpleDateFormat is not thread-safe, so concurrent getTitle calls on one instance can garble
     * dates.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    public GeoNetworkMetaDataWrapper(MetaData metaData, String fileServerRootUrl, String archiveMetaDataRootUrl) {
        if (metaData == null) {
            throw new IllegalArgumentException("metaData == null");
        }
        if (fileServerRootUrl == null) {
            throw new IllegalArgumentException("fileServerRootUrl == null");
        }
        if (archiveMetaDataRootUrl == null) {
            throw new IllegalArgumentException("archiveMetaDataRoot == null");
        }
        this.metaData = metaData;

        final File metaDataFile = metaData.getMetaDataFile();

        this.archiveMetaDataRootUrl = archiveMetaDataRootUrl;
        this.fileServerRootUrl = fileServerRootUrl;

        // compute relative paths (strip away local path)
        File archive;
        if (archiveMetaDataRootUrl.startsWith("file://")) {
            archive = new File(archiveMetaDataRootUrl.substring("file://".length()));
        }
        else {
            archive = new File(archiveMetaDataRootUrl);
        }
        this.distributionInfoCount = metaData.getDistributionInfoCount();
        this.identificationInfoCount = metaData.getIdentificationInfoCount();

        // A local file gives a root-relative directory path. Without one, the SVN entry must be
        // present, and its URL minus "/metaData.xml" is kept whole; getItemPath then adds no file
        // server prefix.
        if (metaDataFile != null) {
            relativePathToMetaData = getRelativePath(archive, metaDataFile.getParentFile());
        }
        else {
            relativePathToMetaData = metaData.getSvnDirEntry().getURL().toString().replace("/metaData.xml", "");
        }
    }

    public File getMetaDataFile() {
        return metaData.getMetaDataFile();
    }

    public SVNDirEntry getSvnDirEntry() {
        return metaData.getSvnDirEntry();
    }

    public MetaData getMetaData() {
        return this.metaData;
    }

    /**
     * The check uses the parameter, not the field, so this method does not need
     * setIdentificationInfoIndex; only an explicit -1 argument throws.
     */
    public String getTitle(final int identificationInfoIndex) {
        if (identificationInfoIndex == -1) {
            throw new IllegalStateException("First call setIdentificationInfoIndex before calling this function!");
        } else if (identificationInfoIndex == 0) {
            // for the overview add the creation time as a period to the title.
            String title = metaData.getTitle(identificationInfoIndex);
            final StringBuilder titleBuilder = new StringBuilder(40);
            titleBuilder.append(title).append(" ");

            // Both ends are the creation time, so the "-end" suffix is added only if Period
            // reports a positive duration for that pair. Index 0 with title "Forecast" yields
            // "Forecast " followed by the creation time in dd-MM-yyyy HH:mm.
            final Period period = new Period(metaData.getCreationTime(), metaData.getCreationTime());
            titleBuilder.append(dateFormat.format(period.getStartDate()));

            if (period.getDuration() > 0) {
                titleBuilder.append("-" + dateFormat.format(period.getEndDate()));
            }
            return titleBuilder.toString();
        } else {
            return metaData.getTitle(identificationInfoIndex);
        }
    }

    public String[] getKeywords() {
        if (identificationInfoIndex == -1) {
            throw new IllegalStateException("First call setIdentificationInfoIndex before calling this function!");
        }

        return metaData.getKeyWords(identificationInfoIndex);
    }

    public Period getTemporalExtent() {
        if (identificationInfoIndex == -1) {
            throw new IllegalStateException("First call setIdentificationInfoIndex before calling this function!");
        }

        return metaData.getTemporalExtent(identificationInfoIndex);
    }

    public String getOnlineResource() {
        // Backslashes from Windows-style paths become forward slashes so the result is usable as a
        // URL.
        return getItemPath().replace('\\', '/');
    }

    public String getResourceName() {
        // Takes the last path segment. For index 0 this is always "metaData.xml".
        return new File(getItemPath()).getName();
    }

    public String getResourceDescription() {
        if (distributionInfoIndex == -1 ) {
            throw new IllegalStateException("First call setDistributionInfoIndex before calling this function!");
        }

        // Index 0 is the metadata file itself, which has no description in the record, so the
        // fixed "metadata" label is used instead.
        if (isMetaDataIndex()) {
            return ResourceType.metadata.toString();
        }

        return metaData.getResourceDescription(distributionInfoIndex);
    }

    private boolean isMetaDataIndex() {
        return (distributionInfoIndex == 0);
    }

    private String getItemPath() {
        if (distributionInfoIndex == -1 ) {
            throw new IllegalStateException("First call setDistributionInfoIndex before calling this function!");
        }

        // SVN-backed records get an empty root because relativePathToMetaData already holds the
        // full URL.
        final String rootPath = metaData.getMetaDataFile() != null ? fileServerRootUrl.replace('\\', '/') : "";

        boolean overviewIndex = isMetaDataIndex();
        // With root "/srv" and relative path "/obs/run1", index 0 yields
        // "/srv/obs/run1/metaData.xml", and another index yields "/srv/obs/run1/" plus that
        // entry's URL.
        StringBuilder itemPath = new StringBuilder(rootPath).append (relativePathToMetaData);
        if (overviewIndex) {
            return itemPath.append('/').append("metaData.xml").toString();
        }
        // The provider decides per index whether its URL is already absolute. Such a URL is
        // returned unchanged, without the root or directory prefix.
        final boolean absoluteURL = metaData instanceof AbsoluteURLProvider && ((AbsoluteURLProvider)this.metaData ).absoluteURL(distributionInfoIndex);
        if (absoluteURL) {
            return metaData.getUrl(distributionInfoIndex);
        }
        return itemPath.append('/').append(metaData.getUrl(distributionInfoIndex)).toString();
    }


    public float getResourceSize() {
        // Size is read only from local disk. SVN-backed records and entries with absolute URLs
        // report 0, because there is no local file to measure.
        if (metaData.getMetaDataFile() == null || (!isMetaDataIndex() && metaData instanceof AbsoluteURLProvider && ((AbsoluteURLProvider) metaData).absoluteURL(distributionInfoIndex))) {
            return 0;
        }
        // Non-zero indices resolve their URL against the metadata file's directory, mirroring how
        // getItemPath joins them.
        File file = isMetaDataIndex() ? metaData.getMetaDataFile() : new File(metaData.getMetaDataFile().getParentFile(), metaData.getUrl(distributionInfoIndex));
        // A missing file reports 0 rather than failing; the long length is narrowed to float.
        if (file.exists()) {
            return file.length();
        }
        return  0;
    }

    public int getIdentificationInfoCount() {
        return identificationInfoCount;
    }

    public int getDistributionInfoCount() {
        return distributionInfoCount;
    }

    /**
     * @return Relative path of file in relation to root
     */
    private static String getRelativePath(final File root, final File file) {
        final String absolutePath = file.getAbsolutePath();
        final String path = root.getPath();
        // Uses indexOf rather than startsWith, so the root may sit anywhere in the absolute path.
        // Root "/data/archive" with "/data/archive/obs/run1" gives "/obs/run1".
        final int i = absolutePath.indexOf(path);
        if (i > -1) {
            return absolutePath.substring(i + path.length()).replace('\\', '/');
        }
        // When the root is not found, only the directory name is kept, e.g. "/run1".
        return '/' + file.getName();
    }

    public void setRecordId(final String recordId) {
        this.recordId = recordId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setDistributionInfoIndex(final int index) {
        this.distributionInfoIndex = index;
    }

    public void setIdentificationInfoIndex(final int index) {
        this.identificationInfoIndex = index;
    }

    /**
     * Decodes the buffered bytes as UTF-8 into a new temporary file. An IOException is rethrown
     * unchecked.
     */
    private static File writeTemporaryFile(final ByteArrayOutputStream byteArrayOutputStream) {
        try {
            File temporaryMetaDataFile = File.createTempFile("tmp", "file");
            FileUtils.writeText(temporaryMetaDataFile, byteArrayOutputStream.toString("utf-8"));
            return temporaryMetaDataFile;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a wrapper from a metadata file stored in SVN, reading it at the entry's own revision.
     * Only the WTI schema is supported on this path; any other schema yields null.
     */
    public static GeoNetworkMetaDataWrapper createInstance(final SVNDirEntry svnDirEntry, final String fileServerUrl, final String archiveMetaDataRootUrl, SVNRepository repository) throws IOException, SVNException {
        SVNProperties fileProperties = new SVNProperties();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String relativePathInSvnRepository = ArchiveUtil.getRelativePathInSvnRepository(repository, svnDirEntry);
        // The whole file is buffered in memory and decoded as UTF-8 before the schema name is
        // read, so very large files cost their full size in heap.
        repository.getFile(relativePathInSvnRepository, svnDirEntry.getRevision(), fileProperties, byteArrayOutputStream);
        final String xml = byteArrayOutputStream.toString("UTF-8");

        final String schemaName = XmlUtils.getSchemaName(xml);
        if (schemaName == null) {
            return null;
        }
        switch (schemaName) {
            case "wtiMetaData.xsd" :
                WtiMetaData wtiMetaData = WtiMetaDataReader.readMetaData(xml, svnDirEntry);
                if (wtiMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(wtiMetaData, fileServerUrl, archiveMetaDataRootUrl);
            default:
                return null;
        }
    }

    /**
     * Builds a wrapper from a local metadata file. The schema name selects which reader parses the
     * file, and an unrecognised or missing schema yields null.
     */
    public static GeoNetworkMetaDataWrapper createInstance(final File metaDataFile, final String fileServerUrl, final String archiveMetaDataRootUrl) throws IOException, MarshalException, ValidationException {
        final String schemaName;
        // The stream only serves schema detection and is closed here; each reader below opens the
        // file again by itself.
        try (InputStream inputStream = FileUtils.newBufferedInputStream(metaDataFile)) {
            schemaName = XmlUtils.getSchemaName(inputStream);
        }
        if (schemaName == null) {
            return null;
        }
        switch (schemaName) {
            case "netcdfMetaData.xsd" :
                ObservedMetaData netcdfMetaData = MetaDataReader.readMetaData(metaDataFile);
                if (netcdfMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(netcdfMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "externalForecastMetaData.xsd" :
                ExternalForecastMetaData externalForecastMetaData = ExternalForecastMetaDataReader.readMetaData(metaDataFile);
                if (externalForecastMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(externalForecastMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "messagesMetaData.xsd" :
                MessagesMetaData messagesMetaData = MessagesMetaDataReader.readMetaData(metaDataFile);
                if (messagesMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(messagesMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "ratingCurvesMetaData.xsd" :
                RatingCurvesMetaData ratingCurvesMetaData = RatingCurvesMetaDataReader.readMetaData(metaDataFile);
                if (ratingCurvesMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(ratingCurvesMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "simulationMetaData.xsd":
                SimulationMetaData simulationMetaData = SimulationMetaDataReader.readMetaData(metaDataFile);
                if (simulationMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(simulationMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "configMetaData.xsd":
                ConfigMetaData configMetaData = ConfigMetaDataReader.readMetaData(metaDataFile);
                if (configMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(configMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "snapShotMetaData.xsd":
                SnapShotMetaData snapShotMetaData = SnapShotMetaDataReader.readMetaData(metaDataFile);
                if (snapShotMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(snapShotMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "productsMetaData.xsd":
                ProductsMetaData productsMetaData  = ProductMetaDataReader.readMetaData(metaDataFile);
                if (productsMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(productsMetaData, fileServerUrl, archiveMetaDataRootUrl);
            case "wtiMetaData.xsd" :
                // The WTI reader is the only one that also receives the archive root, converted
                // from its file URL to a File.
                WtiMetaData wtiMetaData = WtiMetaDataReader.readMetaData(metaDataFile, ArchiveUtil.convertFileUrlToFile(archiveMetaDataRootUrl));
                if (wtiMetaData == null) {
                    return null;
                }
                return new GeoNetworkMetaDataWrapper(wtiMetaData, fileServerUrl, archiveMetaDataRootUrl);
            default:
                return null;
        }
    }
}
