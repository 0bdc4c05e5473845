/*
 * Collects NetcdfContent entries and groups them by the metaData.xml file in each entry's export
 * folder. On write() it serializes one simulated-historical metadata XML per group with Castor.
 * Callers add content through either addNetcdfContent overload and then call write(). The map is
 * never cleared, so a second write() rewrites the same files, with every earlier entry and a fresh
 * creation time. Each file's creation time is the moment it is written, in GMT.
 */
package nl.ixvodex.archive.util.metadata.simulatedhistorical;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContentCollector;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.SimulatedHistoricalMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.exolab.castor.xml.Marshaller;

public class SimulatedHistoricalMetaDataWriter implements NetcdfContentCollector {

    /**
     * The key is the metaData.xml File inside an export folder; File equality compares pathnames,
     * so contents with the same folder path share one list. HashMap iteration leaves the order in
     * which files are written unspecified, while entries within a file keep their add order.
     */
    private Map<File, ArrayList<NetcdfContent>> netcdfContentsMap = new HashMap<>();

    @Override
    public void addNetcdfContent(Set<Box<String, String>> attributes, String relativeFilePath,
                                 String areaId, ArchiveTimeSeriesType timeSeriesType,
                                 TimeSeriesArrays timeSeriesArrays, TimeSeriesHeader[][] timeSeriesHeaders, long creationTime,
                                 long externalForecastTime, ArrayList<ThresholdCrossings> thresholdCrossings, File exportFolder,
                                 String sourceId) {
        // The start and end of the content come from the period of the time-series arrays.
        long startTime = timeSeriesArrays.getPeriod().getStartTime();
        long endTime = timeSeriesArrays.getPeriod().getEndTime();

        NetcdfContent content = new NetcdfContent(timeSeriesArrays,timeSeriesType,startTime,endTime,areaId,relativeFilePath,timeSeriesHeaders,creationTime,externalForecastTime,thresholdCrossings,exportFolder,sourceId);
        File metaDataFile = new File(content.getExportFolder(), "metaData.xml");
        // Creates the list the first time a metadata file is seen, so the get on the next line
        // always finds one.
        netcdfContentsMap.computeIfAbsent(metaDataFile, path -> new ArrayList<>());
        netcdfContentsMap.get(metaDataFile).add(content);
    }

    @Override
    public void addNetcdfContent(NetcdfContent content) {
        File metaDataFile = new File(content.getExportFolder(), "metaData.xml");
        netcdfContentsMap.computeIfAbsent(metaDataFile, path -> new ArrayList<>());
        netcdfContentsMap.get(metaDataFile).add(content);
    }

    private static Calendar getCalendar() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZoneUtils.GMT);
        return cal;
    }

    public void write() {
        // With nothing collected, no file is created or touched.
        if(netcdfContentsMap.isEmpty())
        {
            return;
        }

        netcdfContentsMap.forEach((file, netcdfContents) -> {
            SimulatedHistoricalMetaDataComplexType xml = new SimulatedHistoricalMetaDataComplexType();
            // Called once per file, so each file carries its own write time rather than a shared
            // one.
            setCreationTime(xml);

            for (NetcdfContent netcdfContent : netcdfContents)
            {
                xml.addNetcdf(netcdfContent.createSimulatedHistoricalComplexType());
            }
            writeXml(xml,file);
        });
    }

    private static void setCreationTime(SimulatedHistoricalMetaDataComplexType xml) {
        Calendar cal = getCalendar();
        DateTimeComplexType dateTime = new DateTimeComplexType();
        // The current wall-clock time is passed through DateUtils.roundTimeToWholeSeconds before
        // being split into the Castor date and time parts.
        cal.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis()));
        dateTime.setDate(ArchiveCastorUtils.getCastorDate(cal));
        dateTime.setTime(ArchiveCastorUtils.getCastorTime(cal));
        xml.setCreationTime(dateTime);
    }

    /**
     * FileWriter opens without append, so an existing metaData.xml is replaced. Any failure,
     * including I/O and marshalling errors, surfaces as an unchecked RuntimeException that wraps
     * the cause.
     */
    public static void writeXml(SimulatedHistoricalMetaDataComplexType xml, File metaDataFile) {
        try (
            FileWriter writer = new FileWriter(metaDataFile, StandardCharsets.UTF_8);
            AutoCloseableXMLStreamWriter xmlWriter = XmlUtils.createStreamWriter(writer, "ratingCurves")
        ) {
            final Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(xmlWriter));
            // With validation on, the Castor marshaller checks the object model before writing, so
            // an incomplete xml object fails here.
            marshaller.setValidation(true);
            // The root element name and schema location are set explicitly, so the written file
            // names the schema that readers verify against.
            marshaller.setRootElement("simulatedHistoricalMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://schemas.fews-archive.example/schemas//version1.0/archive-schemas/simulatedHistoricalMetaData.xsd");
            marshaller.marshal(xml);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
