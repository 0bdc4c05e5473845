/*
 * Collects the contents of a new simulation data set and writes them as simulation metadata XML.
 * The constructor makes a SimulationMetaData stamped with the current time, rounded to whole
 * seconds. Callers then add NetCDF contents and modifier, report, what-if and state files, and
 * finally call write, which marshals the tree built by createComplexType. File references are
 * stored relative to the folder of the metadata file passed to the constructor.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContentCollector;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.archive.util.metadata.states.StateContent;
import nl.ixvodex.fews.castor.archive.SimulationMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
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

public class SimulationMetaDataWriter implements NetcdfContentCollector {

    private final SimulationMetaData simulationMetaData;
    private final File metaDataFile;

    public SimulationMetaDataWriter(final String areaId,
                                    final String sourceId,
                                    final File metaDataFile,
                                    final File runInfoFile,
                                    final ArchiveTimeSeriesType archiveTimeSeriesType,
                                    final String dataSetName,
                                    final Properties properties) {
        // Rounded to whole seconds here. createComplexType rounds again, which leaves the value
        // unchanged.
        final long creationTime = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
        this.metaDataFile = metaDataFile;
        this.simulationMetaData = new SimulationMetaData(creationTime,
                areaId,
                sourceId,
                runInfoFile,
                archiveTimeSeriesType,
                metaDataFile,
                dataSetName,
                properties);
    }

    /**
     * The target file may differ from the metadata file that relative paths are computed against.
     */
    public void write(final File file) {
        writeXml(simulationMetaData.createComplexType(), file);
    }

    /**
     * Marshals without Castor validation, under the root element simulationMetaData and with a
     * fixed schema location. Any marshalling, XML or I/O failure is rethrown unchecked as
     * RuntimeException.
     */
    private static void writeXml(final SimulationMetaDataComplexType simulationMetaDataComplexType, final File xmlFile) {
        try {
            // The stream writer is closed by try-with-resources before the catch runs, so close
            // failures are wrapped too.
            try (AutoCloseableXMLStreamWriter streamWriter =
                         XmlUtils.createStreamWriter(
                                 FileUtils.newLineWriter(xmlFile, StandardCharsets.UTF_8))) {

                final Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
                marshaller.setValidation(false);
                marshaller.setRootElement("simulationMetaData");
                marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://fewsdocs.deltares.nl/schemas//version1.0/archive-schemas/simulationMetaData.xsd");
                marshaller.marshal(simulationMetaDataComplexType);
            }
        } catch (final MarshalException | ValidationException | IOException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Computes the overall period as the earliest start and latest end of the arrays. For example,
     * 10..20 and 5..15 give 5..20. With no arrays, Long.MAX_VALUE and Long.MIN_VALUE are passed on
     * unchanged.
     */
    @Override
    public void addNetcdfContent(final Set<Box<String, String>> attributes,
                                 final String fileName,
                                 final String areaId,
                                 final ArchiveTimeSeriesType storedTimeSeriesType,
                                 final TimeSeriesArrays timeSeriesArrays,
                                 final TimeSeriesHeader[][] headers,
                                 final long creationTime,
                                 final long importTime,
                                 final ArrayList<ThresholdCrossings> thresholdCrossings,
                                 final File exportFolder,
                                 final String sourceId) {

        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        for (int i = 0; i < timeSeriesArrays.size(); i++) {
            TimeSeriesArray timeSeriesArray = timeSeriesArrays.get(i);
            if (startTime > timeSeriesArray.getStartTime())
                startTime = timeSeriesArray.getStartTime();
            if (endTime < timeSeriesArray.getEndTime())
                endTime = timeSeriesArray.getEndTime();
        }

        final String relativePath;
        // Files with storage attributes are referenced by bare name, others under a timeseries
        // subfolder, so a.nc becomes timeseries/a.nc with a slash separator.
        if (!attributes.isEmpty()) {
            relativePath = fileName;
        } else {
            relativePath = "timeseries" + File.separator + fileName;
        }

        final NetcdfContent netcdfContent = new NetcdfContent(timeSeriesArrays,
            storedTimeSeriesType,
            startTime,
            endTime,
            areaId,
            relativePath,
            headers,
            creationTime,
            importTime,
            thresholdCrossings,
            exportFolder,
            sourceId);

        netcdfContent.addAttributes(attributes);
        simulationMetaData.addNetcdfContent(netcdfContent);
    }

    @Override
    public void addNetcdfContent(final NetcdfContent netcdfContent) {
        simulationMetaData.addNetcdfContent(netcdfContent);
    }


    /**
     * Stored as a path relative to the folder of the metadata file, like every file reference
     * added by this writer.
     */
    public void addModifiersFile(final File modifierFile) {
        final File file = ArchiveUtil.getRelativeFile(modifierFile, this.metaDataFile.getParentFile());
        simulationMetaData.addModifiers(file.getPath());
    }

    /**
     * Replaces any earlier what-if path, since only one scenario is kept.
     */
    public void addWhatIf(final File whatIfFile) {
        final File file = ArchiveUtil.getRelativeFile(whatIfFile, this.metaDataFile.getParentFile());
        simulationMetaData.setRelativePathWhatIfScenario(file.getPath());
    }

    public void addReportsFile(final File reportFile) {
        final File file = ArchiveUtil.getRelativeFile(reportFile, this.metaDataFile.getParentFile());
        simulationMetaData.addReports(file.getPath());
    }

    /**
     * An ensemble id equal to main is stored as null. Duplicate states are dropped by addStates.
     */
    public void addModuleStateContent(File stateFile, String moduleInstanceId, long stateTime, String ensembleId) {
        final File file = ArchiveUtil.getRelativeFile(stateFile, this.metaDataFile.getParentFile());
        StateContent stateContent = new StateContent(
            file.getPath(),
            moduleInstanceId,
            stateTime,
            TextUtils.equals(ensembleId, "main") ? null : ensembleId);
        simulationMetaData.addStates(stateContent);
    }
}
