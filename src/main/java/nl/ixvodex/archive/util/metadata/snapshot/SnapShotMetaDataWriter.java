package nl.ixvodex.archive.util.metadata.snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.fews.castor.archive.SnapShotMetaDataComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Writer class for the snapShotMetaData.xml file. This is an xml file containing information about
 * the snap shot data.
 */
public class SnapShotMetaDataWriter {

    private final SnapShotMetaDataComplexType metaDataComplexType;

    /**
     * Prepares a new snapShotMetaData.xml meta data object with the specified parameters.
     *
     * @param areaId                   the id of the area
     * @param creationTime             the creation time of the meta data file as a java timestamp
     * @param snapShotFile             the corresponding snapShotFile
     * @param generalSettingsGroupId   the GeneralSettingsGroupId
     * @param snapShotMetaDataSettings the GeneralSettings properties
     */
    public SnapShotMetaDataWriter(String areaId, long creationTime, File snapShotFile,
                                  String generalSettingsGroupId, Properties snapShotMetaDataSettings) {
        this.metaDataComplexType = new SnapShotMetaDataComplexType();
        this.metaDataComplexType.setAreaId(areaId);
        this.metaDataComplexType.setCreationTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(creationTime), TimeZoneUtils.GMT));
        this.metaDataComplexType.setRelativeFilePath(snapShotFile.getName());
        this.metaDataComplexType.setSharedGeneralSettingsGroup(ArchiveUtil.createSharedGeneralSettingsGroup(snapShotMetaDataSettings,
                generalSettingsGroupId));
    }

    /**
     * Writes the meta data to the specified file.
     *
     * @param output the file to write to
     */
    public void write(File output) {
        try (AutoCloseableXMLStreamWriter streamWriter = XmlUtils
                .createStreamWriter(FileUtils.newLineWriter(output, StandardCharsets.UTF_8))) {
            Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
            marshaller.setValidation(false);
            marshaller.setRootElement("snapShotMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive " +
                    "https://fewsdocs.deltares.nl/schemas//version1.0/archive-schemas/snapShotMetaData.xsd");
            marshaller.marshal(metaDataComplexType);
        } catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
