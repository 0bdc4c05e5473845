/*
 * Collects NetcdfContent entries keyed by relative file path and writes them out as an
 * externalForecastMetaData XML file. Entries come in through two addNetcdfContent overloads. Only
 * the overload that builds content from time series arrays sets the changed flag, and write does
 * nothing unless the map is non-empty and that flag is set. writeXml does the Castor marshalling
 * and throws failures on as a RuntimeException, as the other metadata writers do.
 */
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContentCollector;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.MetaDataVersionType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.Marshaller;

public class ExternalForecastMetaDataWriter implements NetcdfContentCollector {

    private static final Logger log = LogManager.getLogger();
    /**
     * Keyed by relative path, so adding the same path again replaces the earlier content. Being a
     * HashMap, it gives no defined order for the written netcdf elements.
     */
    private final Map<String, NetcdfContent> netcdfContents = new HashMap<String, NetcdfContent>();
    /**
     * Set only by the time-series overload; clear() does not reset it, and no method here sets it
     * back to false.
     */
    private boolean changed = false;

    /**
     * Empties the map but leaves the changed flag as it is.
     */
    public void clear() {
        netcdfContents.clear();
    }

    @Override
    public void addNetcdfContent(Set<Box<String, String>> attributes, String relativeFilePath, String areaId,
            ArchiveTimeSeriesType timeSeriesType, TimeSeriesArrays tsaList,
            TimeSeriesHeader[][] timeSeriesHeaders, long creationTime, long externalForecastTime,
            ArrayList<ThresholdCrossings> thresholdCrossings, File exportFolder, String sourceId) {
        // Spans every array, from the earliest start to the latest end: starts of 5 and 3 with
        // ends of 10 and 12 give 3 to 12. An empty tsaList leaves the bounds at Long.MAX_VALUE and
        // Long.MIN_VALUE.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        int size = tsaList.size();
        for (int i = 0; i < size; i++) {
            TimeSeriesArray tsa = tsaList.get(i);
            if (startTime > tsa.getStartTime()) {
                startTime = tsa.getStartTime();
            }
            if (endTime < tsa.getEndTime()) {
                endTime = tsa.getEndTime();
            }
        }
        NetcdfContent netcdfContent = new NetcdfContent(tsaList, timeSeriesType, startTime, endTime, areaId,
                relativeFilePath, timeSeriesHeaders, creationTime, externalForecastTime, thresholdCrossings, exportFolder,
                sourceId);
        netcdfContents.put(relativeFilePath, netcdfContent);
        this.changed = true;
    }

    @Override
    public void addNetcdfContent(NetcdfContent netcdfContent) {
        netcdfContents.put(netcdfContent.getUrl(), netcdfContent);
    }

    public void write(File metaDataFile) {
        if (netcdfContents.isEmpty()) {
            return;
        }
        if (!this.changed) {
            return;
        }

        ExternalForecastMetaDataComplexType master = new ExternalForecastMetaDataComplexType();
        // Every file written here gets version VALUE_0.
        master.setVersion(MetaDataVersionType.VALUE_0);
        for (NetcdfContent netcdfContent : netcdfContents.values()) {
            master.addNetcdf(netcdfContent.createExternalForecastComplexType());
        }

        writeXml(master, metaDataFile);

    }

    public static void writeXml(ExternalForecastMetaDataComplexType metaData, File metaDataFile) {
        // try-with-resources closes the XML stream writer before the FileWriter, so the XML is
        // flushed before the file closes; the text is encoded as UTF-8.
        try (
                FileWriter fileWriter = new FileWriter(metaDataFile, StandardCharsets.UTF_8);
                AutoCloseableXMLStreamWriter xmlStreamWriter = XmlUtils.createStreamWriter(fileWriter, "ratingCurves");
        ) {
            Marshaller marshaller = new Marshaller(
                    XmlUtils.asContentHandler(xmlStreamWriter));
            // Validation is turned off, so the object is marshalled without being checked against
            // the schema first.
            marshaller.setValidation(false);
            marshaller.setRootElement("externalForecastMetaData");
            marshaller.setSchemaLocation(
                    "http://www.ixvodex.nl/fews/archive https://docs.example/schemas//version1.0/archive-schemas/externalForecastMetaData.xsd");
            marshaller.marshal(metaData);
        } catch (Exception e) {
            // Any failure, including an I/O error, tells the caller that the file was not written.
            throw new RuntimeException(e);
        }
    }
}
