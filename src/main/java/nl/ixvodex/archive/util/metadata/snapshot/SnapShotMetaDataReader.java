package nl.ixvodex.archive.util.metadata.snapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.SnapShotMetaDataComplexType;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Read a snapShotMetaData.xml file.
 */
public final class SnapShotMetaDataReader {

    /**
     * No constructor needed
     */
    private SnapShotMetaDataReader() {
    }

    /**
     * Read the snapShotMetaData.xml file.
     *
     * @param input the snapShotMetaData.xml file
     * @return the meta data or null if the metadata file does not match the schema
     * @throws IOException if there is any exception in reading the input file
     */
    public static SnapShotMetaData readMetaData(File input) throws IOException {
        if (!ArchiveMetadataUtil.verifySchema(input, "snapShotMetaData.xsd")) {
            return null;
        }
        SnapShotMetaDataComplexType metaData = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(input)),
                input.getPath(), SnapShotMetaDataComplexType.class);
        String areaId = metaData.getAreaId();
        long creationTime = ArchiveCastorUtils.getDateTime(metaData.getCreationTime(), TimeZoneUtils.GMT);
        String snapShotFileName = metaData.getRelativeFilePath();
        return new SnapShotMetaData(creationTime, areaId, new File(input.getParent(), snapShotFileName), input);
    }
}
