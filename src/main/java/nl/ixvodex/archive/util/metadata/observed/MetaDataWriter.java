/*
 * Collects NetcdfContent entries in memory and writes them as netcdfMetaData XML, merging them
 * with any metadata file already at the target. Entries come in through the two addNetcdfContent
 * overloads, and addThresholdCrossing can later attach statistics to entries matched by URL. write
 * puts every pending entry into a single file, while organiseAndWriteContent groups the entries by
 * export folder and writes one metaData.xml in each folder. Both paths go through
 * writeAndMergeXml, which reads an existing target, merges it with the new content keyed on
 * relative file path, and rewrites the whole file with writeXml. The static mergeMetaDataFiles
 * methods apply the same merge to a metadata file that already exists on disk.
 */
package nl.ixvodex.archive.util.metadata.observed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContentCollector;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.MetaDataVersionType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class MetaDataWriter implements NetcdfContentCollector {
    /**
     * Pending entries, kept in insertion order. They stay here until clear is called, because
     * neither write method empties the list.
     */
    private final ArrayList<NetcdfContent> netcdfContents = new ArrayList<>();
    /**
     * When this is null, organiseAndWriteContent leaves out the shared general settings group.
     */
    private final String dataSetName;
    private final Properties properties;

    public MetaDataWriter(String dataSetName, Properties properties) {
        this.dataSetName = dataSetName;
        this.properties = properties;
    }

    public void clear() {
        netcdfContents.clear();
    }

    /**
     * Adds the given list to the statistics of every pending entry whose URL matches url under
     * TextUtils.equals. Nothing happens when no entry matches, and when several entries share the
     * URL each of them receives the same list.
     */
    public void addThresholdCrossing(final String url, List<ThresholdCrossings> thresholdCrossings) {
        for (int i = 0; i < netcdfContents.size(); i++) {
            final NetcdfContent content = netcdfContents.get(i);
            if (TextUtils.equals(content.getUrl(), url)) {
                content.getTimeSeriesStatistics().add(thresholdCrossings);
            }
        }
    }

    @Override
    public void addNetcdfContent(final Set<Box<String, String>> attributes,
                                 final String netcdfFileName,
                                 final String areaId,
                                 final ArchiveTimeSeriesType timeSeriesType,
                                 final TimeSeriesArrays timeSeriesArrays,
                                 final TimeSeriesHeader[][] timeSeriesHeaders,
                                 final long creationTimeNetcdfFile,
                                 final long externalForecastTime,
                                 final ArrayList<ThresholdCrossings> thresholdCrossings,
                                 final File exportFolder,
                                 final String sourceId) {
        // The period is the span of all arrays: the earliest start and the latest end. For
        // example, arrays covering 10–20 and 15–30 give 10–30. With no arrays, the sentinels
        // MAX_VALUE and MIN_VALUE are passed on unchanged.
        long periodStartTime = Long.MAX_VALUE;
        long periodEndTime = Long.MIN_VALUE;
        for (int i = 0; i < timeSeriesArrays.size(); i++) {
            final TimeSeriesArray timeSeriesArray = timeSeriesArrays.get(i);
            if (periodStartTime > timeSeriesArray.getStartTime()) periodStartTime = timeSeriesArray.getStartTime();
            if (periodEndTime < timeSeriesArray.getEndTime())     periodEndTime = timeSeriesArray.getEndTime();
        }
        final NetcdfContent netcdfContent = new NetcdfContent(timeSeriesArrays,
                                                              timeSeriesType,
                                                              periodStartTime,
                                                              periodEndTime,
                                                              areaId,
                                                              netcdfFileName,
                                                              timeSeriesHeaders,
                                                              creationTimeNetcdfFile,
                                                              externalForecastTime,
                                                              thresholdCrossings,
                                                              exportFolder,
                                                              sourceId);
        // This only queues the entry; nothing reaches disk until write or organiseAndWriteContent
        // is called.
        this.netcdfContents.add(netcdfContent);
    }

    @Override
    public void addNetcdfContent(NetcdfContent netcdfContent) {
        this.netcdfContents.add(netcdfContent);
    }

    public void write(final File metaDataFile) throws IOException {
        // When nothing is queued, the target file is neither created nor changed.
        if (netcdfContents.isEmpty()) return;

        final NetcdfMetaDataComplexType netcdfMetaDataComplexType = new NetcdfMetaDataComplexType();
        // Unlike organiseAndWriteContent, this method adds no shared general settings group.
        netcdfMetaDataComplexType.setVersion(MetaDataVersionType.VALUE_0);

        for (int i = 0; i < netcdfContents.size(); i++)
            netcdfMetaDataComplexType.addNetcdf(netcdfContents.get(i).createObservedComplexType());

        writeAndMergeXml(netcdfMetaDataComplexType, metaDataFile);
    }

    /**
     * Copies a metadata file into target. All entries from source are kept, and target entries
     * whose relative path does not occur in source are appended after them. When target does not
     * exist, it is created with the source content.
     */
    public static void mergeMetaDataFiles(File source, File target) throws IOException
    {
        NetcdfMetaDataComplexType netcdfMetaDataComplexType;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(source)))
        {
             netcdfMetaDataComplexType = ArchiveCastorUtils.unmarshal(bufferedReader, source.getPath(), NetcdfMetaDataComplexType.class);
        }
        writeAndMergeXml(netcdfMetaDataComplexType, target);
    }

    /**
     * Variant for renamed NetCDF files. Source entries are appended after the existing target
     * entries, and a source entry whose path already appears in target is added under the path
     * that renamedNetcdfPaths maps it to.
     */
    public static void mergeMetaDataFiles(File source, File target, Map<String, String> renamedNetcdfPaths) throws IOException
    {
        NetcdfMetaDataComplexType netcdfMetaDataComplexType;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(source)))
        {
            netcdfMetaDataComplexType = ArchiveCastorUtils.unmarshal(bufferedReader, source.getPath(), NetcdfMetaDataComplexType.class);
        }
        writeAndMergeXml(netcdfMetaDataComplexType, target, renamedNetcdfPaths);
    }

    /**
     * The resulting order is all new entries first, then the existing entries whose path is not
     * among them. For example, new [a, b] and file [b, c] give [a, b, c], with b taken from the
     * new content.
     */
    private static void writeAndMergeXml(NetcdfMetaDataComplexType netcdfMetaDataComplexType, File target)
            throws IOException {
        if (target.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(target))) {
                NetcdfMetaDataComplexType existingXML = ArchiveCastorUtils.unmarshal(bufferedReader, target.getPath(), NetcdfMetaDataComplexType.class);
                // entries already in the new content take precedence over those in the existing file
                mergeMetaDataFiles(existingXML, netcdfMetaDataComplexType);
            }
        }
        writeXml(netcdfMetaDataComplexType, target);
    }

    private static void writeAndMergeXml(NetcdfMetaDataComplexType netcdfMetaDataComplexType, File target, Map<String, String> renamedNcPaths)
            throws IOException {
        if (target.exists()) {

            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(target))) {
                NetcdfMetaDataComplexType mergedXMLWithExistingXML = ArchiveCastorUtils.unmarshal(bufferedReader, target.getPath(), NetcdfMetaDataComplexType.class);
                // The merge direction is reversed here: the object read from the existing file
                // becomes the result, and the new entries are appended to it, so existing entries
                // come first.
                mergeMetaDataFilesWithRenamedPaths(netcdfMetaDataComplexType, mergedXMLWithExistingXML, renamedNcPaths);
                netcdfMetaDataComplexType = mergedXMLWithExistingXML;
            }
            writeXml(netcdfMetaDataComplexType, target);
        } else {
            writeXml(netcdfMetaDataComplexType, target);
        }
    }

    /**
     * Rewrites target completely as UTF-8 XML with netcdfMetaData as the root element. Castor
     * validation is switched off, so the object is marshalled without checks. Every checked
     * failure is wrapped in a RuntimeException, so callers that declare IOException never see
     * these failures as an IOException.
     */
    public static void writeXml(NetcdfMetaDataComplexType netcdfMetaDataComplexType, File target) {
        // Resources close in the reverse order of opening: the XML stream writer first, then the
        // buffered file writer.
        try (
                final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(target, StandardCharsets.UTF_8));
                final AutoCloseableXMLStreamWriter streamWriter = XmlUtils.createStreamWriter(bufferedWriter, target.getPath());
        ) {
            final Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
            marshaller.setValidation(false);
            marshaller.setRootElement("netcdfMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://schemas.example/schemas//version1.0/archive-schemas/netcdfMetaData.xsd");
            marshaller.marshal(netcdfMetaDataComplexType);
        } catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    private static void mergeMetaDataFilesWithRenamedPaths(NetcdfMetaDataComplexType netcdfMetaDataSourceComplexType,
                                                           NetcdfMetaDataComplexType netcdfMetaDataComplexTypeTarget,
                                                           Map<String, String> renamedNcPaths)
    {
        // The target grows as this loop runs, so each check also sees source entries added
        // earlier. For example, with a.nc already in target and a.nc mapped to a_1.nc, the source
        // a.nc entry is added as a_1.nc. This merge only renames entries and never drops them.
        for (int i = 0; i < netcdfMetaDataSourceComplexType.getNetcdfCount(); i++)
        {
            String netcdfRelativePath = netcdfMetaDataSourceComplexType.getNetcdf(i).getRelativeFilePath();
            if(isAlreadyInMetaDataFile(netcdfMetaDataComplexTypeTarget, netcdfRelativePath))
            {
                ObservedNetcdfComplexType netcdf = netcdfMetaDataSourceComplexType.getNetcdf(i);
                // This changes the path on the source element itself before that element is added
                // to the target.
                netcdf.setRelativeFilePath(renamedNcPaths.get(netcdfRelativePath));
                netcdfMetaDataComplexTypeTarget.addNetcdf(netcdf);
            }
            else
            {
                netcdfMetaDataComplexTypeTarget.addNetcdf(netcdfMetaDataSourceComplexType.getNetcdf(i));
            }
        }
    }

    /**
     * Copies into target only the source entries whose relative path target does not have yet.
     * Because the check sees entries added earlier in this loop, a path repeated within source is
     * added only once.
     */
    private static void mergeMetaDataFiles(NetcdfMetaDataComplexType netcdfMetaDataSourceComplexType,  NetcdfMetaDataComplexType netcdfMetaDataComplexTypeTarget) {
        for (int i = 0; i < netcdfMetaDataSourceComplexType.getNetcdfCount(); i++)
            if (!isAlreadyInMetaDataFile(netcdfMetaDataComplexTypeTarget, netcdfMetaDataSourceComplexType.getNetcdf(i).getRelativeFilePath()))
                netcdfMetaDataComplexTypeTarget.addNetcdf(netcdfMetaDataSourceComplexType.getNetcdf(i));
    }

    /**
     * A linear scan that compares relative paths with TextUtils.equals, so a merge costs roughly
     * source count times target count comparisons.
     */
    private static boolean isAlreadyInMetaDataFile(NetcdfMetaDataComplexType netcdfMetaDataComplexType, String netcdfFileName) {

        for (int k = 0; k < netcdfMetaDataComplexType.getNetcdfCount(); k++)
            if (TextUtils.equals(netcdfMetaDataComplexType.getNetcdf(k).getRelativeFilePath(), netcdfFileName))
                return true;
        return false;
    }
    /**
     * Groups pending entries by export folder, so each folder gets one metaData.xml that lists its
     * entries in insertion order. A null export folder also works as a key, and new File(null,
     * name) then resolves metaData.xml against the working directory.
     */
    public void organiseAndWriteContent() throws IOException {

        Map<File, NetcdfMetaDataComplexType> netcdfContentsPathName = new HashMap<>();
        for (NetcdfContent netcdfContent : netcdfContents) {
            final File exportFolder = netcdfContent.getExportFolder();

            // The first entry for a folder creates that folder's document, with the version and,
            // when a data set name was given, the shared settings. Later entries for the same
            // folder only add their netcdf element.
            if (netcdfContentsPathName.get(exportFolder) != null) {
                netcdfContentsPathName.get(exportFolder).addNetcdf(netcdfContent.createObservedComplexType());
            } else {
                final NetcdfMetaDataComplexType netcdfMetaDataComplexType = new NetcdfMetaDataComplexType();
                netcdfMetaDataComplexType.setVersion(MetaDataVersionType.VALUE_0);
                if (dataSetName != null)
                    netcdfMetaDataComplexType.setSharedGeneralSettingsGroup(ArchiveUtil.createSharedGeneralSettingsGroup(properties, dataSetName));
                netcdfMetaDataComplexType.addNetcdf(netcdfContent.createObservedComplexType());

                netcdfContentsPathName.put(exportFolder, netcdfMetaDataComplexType);
            }

        }
        // HashMap iteration gives no fixed folder order. Each write merges with any metaData.xml
        // already present in that folder.
        for (Map.Entry<File, NetcdfMetaDataComplexType> entry : netcdfContentsPathName.entrySet()) {
            writeAndMergeXml(entry.getValue(), new File(entry.getKey(), "metaData.xml"));
        }
    }

}
