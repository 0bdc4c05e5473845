/*
 * Turns one configMetaData.xml file into a ConfigMetaData. The file is first checked against
 * configMetaData.xsd and then unmarshalled with Castor. Its creation time is converted to epoch
 * milliseconds in GMT, and its relative file path is resolved against the folder of the metadata
 * file. The class has only static members and cannot be instantiated.
 */
package nl.ixvodex.archive.util.metadata.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.ConfigMetaDataComplexType;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Read a configMetaData.xml file.
 */
public final class ConfigMetaDataReader {

    private ConfigMetaDataReader() {
    }

    /**
     * @return the meta data or null if the metadata file does not match the schema
     */
    public static ConfigMetaData readMetaData(File input) throws IOException {
        // The schema check runs before unmarshalling, so a file that fails it is never parsed and
        // callers must handle a null result.
        if (!ArchiveMetadataUtil.verifySchema(input, "configMetaData.xsd")) {
            return null;
        }
        ConfigMetaDataComplexType metaData = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(input)),
                input.getPath(), ConfigMetaDataComplexType.class);
        long creationTime = ArchiveCastorUtils.getDateTime(metaData.getCreationTime(), TimeZoneUtils.GMT);
        // The config path is relative to the metadata file's folder: input /a/b/configMetaData.xml
        // with relative path cfg/x.xml gives /a/b/cfg/x.xml. The input file itself is kept as the
        // metadata file.
        return new ConfigMetaData(creationTime, metaData.getAreaId(), new File(input.getParent(), metaData.getRelativeFilePath()), input);
    }
}
