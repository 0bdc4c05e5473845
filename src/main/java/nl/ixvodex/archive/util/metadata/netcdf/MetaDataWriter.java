/*
 * Collects NetcdfContent entries as netcdf files are exported and writes them out as
 * netcdfMetaData XML. Callers add entries with addNetcdfContent, which computes the time span over
 * all series. They may later attach threshold crossings by file url. They then call write, which
 * puts everything in one given file, or organiseAndWriteContent, which groups entries by export
 * folder and writes metaData.xml in each folder. Before either writes, entries from an existing
 * file are merged in unless a new entry has the same relative path. The collected list stays
 * shared state until clear is called.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.MetaDataVersionType;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Collects Netcdf content and writes it to Netcdf metadata XML files.
 */
public class MetaDataWriter implements NetcdfContentCollector {
    /**
     * Entries in insertion order; both write and organiseAndWriteContent read this list without
     * emptying it.
     */
    private final ArrayList<NetcdfContent> netcdfContents = new ArrayList<NetcdfContent>();
    /**
     * When this is null, organiseAndWriteContent writes no shared general settings group into the
     * files.
     */
    private String dataSetName = null;
    private Properties properties;
    @SuppressWarnings({"FieldCanBeLocal"})
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    /**
     *
     * @param dataSetName the datasetName from archive.
     */
    public MetaDataWriter(String dataSetName, Properties properties) {
        this.dataSetName = dataSetName;
        this.properties = properties;
    }
    /**
     * Clear data set.
     */
    public void clear() {
        // Only the collected content is dropped; the data set name and properties stay for the
        // next batch.
        netcdfContents.clear();
    }  
    public void addThresholdCrossing(final String netcdfFile, final ArrayList<ThresholdCrossings> thresholdCrossings){
        // Every collected entry whose url text equals netcdfFile gets the whole crossing list
        // appended to its statistics. If no entry matches, the call does nothing.
        for (int i = 0; i < netcdfContents.size(); i++) {
            NetcdfContent netcdfContent =  netcdfContents.get(i);
            String fileName = netcdfContent.getUrl();
            if (TextUtils.equals(fileName,netcdfFile))
                netcdfContent.getTimeSeriesStatistics().add(thresholdCrossings);
        }
    }
    /**
     * Add one file to the metadata.
     * @param fileName the name of the netcdf file
     * @param catchmentId  the catchmentId
     * @param dataSetTimeSeriesType The dataSetTimeSeriesType
     * @param timeSeries The Time series in the Netcdf file
     * @param creationTime The creation time in milli seconds (Unix time stamp)
     * @param externalForecastTime the external forecast time (in milli seconds (Unix time stamp)) 
     * @param headers The header of the time series.
     */ 
    @Override
    public void addNetcdfContent(String fileName, String catchmentId, ArchiveTimeSeriesType dataSetTimeSeriesType, TimeSeriesArrays timeSeries, TimeSeriesHeader headers[], long creationTime, long externalForecastTime, ArrayList<ThresholdCrossings> crossings, File exportFolder, String sourceId) {
        // The start begins at the largest long and the end at the smallest, so the first array
        // replaces both. For example, arrays spanning 100..200 and 50..150 give 50..200. An empty
        // TimeSeriesArrays leaves the span inverted, at MAX..MIN.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        for (int i = 0; i < timeSeries.size(); i++) {
            TimeSeriesArray t = timeSeries.get(i);
            if (startTime > t.getStartTime())
                startTime = t.getStartTime();
            if (endTime < t.getEndTime())
                endTime = t.getEndTime();
        }
        NetcdfContent netcdfContent = new NetcdfContent(timeSeries, dataSetTimeSeriesType, startTime, endTime, catchmentId, fileName, headers, creationTime, externalForecastTime, crossings, exportFolder, sourceId);
        netcdfContents.add(netcdfContent);
    }

    /**
     * Write the collected content to the given metadata file.
     */
    public void write(File metaDataFile) throws IOException {
        // With nothing collected, the target file is neither created nor merged.
        if (netcdfContents.isEmpty())
            return;
        NetcdfMetaDataComplexType metaDataComplexType = new NetcdfMetaDataComplexType();
        // Unlike organiseAndWriteContent, this path sets no shared general settings group, only
        // the version.
        metaDataComplexType.setVersion(MetaDataVersionType.VALUE_0);

        for (int i = 0; i < netcdfContents.size(); i++) {
            metaDataComplexType.addNetcdf(netcdfContents.get(i).createObservedComplexType());
        }
        writeXml(metaDataComplexType, metaDataFile);
    }
    
    private static void writeXml(NetcdfMetaDataComplexType metaDataComplexType, File metaDataFile) throws IOException {
        //Read existing file.
        if (metaDataFile.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(metaDataFile));
            NetcdfMetaDataComplexType existingMetaDataComplexType = ArchiveCastorUtils.<NetcdfMetaDataComplexType>unmarshal(reader, metaDataFile.getPath(), NetcdfMetaDataComplexType.class);
            //Merge existing netcdf files with the new one!!
            mergeMetaDataFiles(metaDataComplexType, existingMetaDataComplexType);
        }
        FileWriter writer = null;
        try {
            // FileWriter truncates the file, which is why the existing content has to be read and
            // merged above first.
            writer = new FileWriter(metaDataFile);
            Marshaller marshaller = new Marshaller(writer);
            marshaller.setValidation(false);
            marshaller.setRootElement("netcdfMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/netcdfMetaData.xsd");
            marshaller.marshal(metaDataComplexType);
        } catch (MarshalException e) {
            throw new RuntimeException(e);
        } catch (ValidationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (writer != null)
                writer.close();
        }
    }
    private static void  mergeMetaDataFiles(NetcdfMetaDataComplexType newMetaDataComplexType, NetcdfMetaDataComplexType existingMetaDataComplexType) throws IOException{
        // Each existing entry is checked against the growing new list, which includes existing
        // entries already appended. If the existing file lists a.nc twice, only the first copy
        // survives.
        for (int i = 0; i < existingMetaDataComplexType.getNetcdfCount(); i++) {
            String path = existingMetaDataComplexType.getNetcdf(i).getRelativeFilePath();
            if (!existsIsExistingMetaDataFile(newMetaDataComplexType, path))
                newMetaDataComplexType.addNetcdf(existingMetaDataComplexType.getNetcdf(i));
        }
    }
    //Check for replacement of MetaData files
    private static boolean existsIsExistingMetaDataFile(NetcdfMetaDataComplexType metaDataComplexType, String path) {
        // Linear scan by relative path text, so merging costs about the product of the two entry
        // counts.
        for (int j = 0; j < metaDataComplexType.getNetcdfCount(); j++)
            if (TextUtils.equals(metaDataComplexType.getNetcdf(j).getRelativeFilePath(), path))
                return true;
        return false;
    }
    public void organiseAndWriteContent() throws IOException{
        // File keys compare by path, so contents with equal export folder paths share one
        // document. HashMap order is unspecified, so folders are written in no fixed order.
        Map<File, NetcdfMetaDataComplexType> sortedContents = new HashMap<File, NetcdfMetaDataComplexType>();
        for (NetcdfContent content : netcdfContents) {
            File exportFolder = content.getExportFolder();
            // A null export folder works as a HashMap key, and new File(null, "metaData.xml") then
            // resolves against the working directory.
            if (sortedContents.get(exportFolder) != null)
                sortedContents.get(exportFolder).addNetcdf(content.createObservedComplexType());
            else {
                NetcdfMetaDataComplexType metaDataComplexType = new NetcdfMetaDataComplexType();
                // The settings group is set only when a new folder's document is created, so each
                // folder gets it once.
                if (dataSetName != null) {
                    metaDataComplexType.setSharedGeneralSettingsGroup(ArchiveUtil.createSharedGeneralSettingsGroup(properties, dataSetName));
                }
                metaDataComplexType.addNetcdf(content.createObservedComplexType());
                sortedContents.put(exportFolder, metaDataComplexType);
            }
        }
        //Write metaData
        for (Map.Entry<File, NetcdfMetaDataComplexType> fileNetcdfMetaDataComplexTypeEntry : sortedContents.entrySet()) {
            NetcdfMetaDataComplexType metaDataComplexType = fileNetcdfMetaDataComplexTypeEntry.getValue();
            // Each folder's metaData.xml goes through writeXml, so entries already in that
            // folder's file are kept unless replaced by path.
            writeXml(metaDataComplexType, new File(fileNetcdfMetaDataComplexTypeEntry.getKey(), "metaData.xml"));
        }
    }
}
