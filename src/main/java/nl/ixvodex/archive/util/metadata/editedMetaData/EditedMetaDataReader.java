/*
 * Turns one editedDataMetaData.xml file into an EditedMetaData. After a check against
 * editedDataMetaData.xsd, the file is unmarshalled with Castor and its start, end and creation
 * times are converted to epoch milliseconds in GMT. The start and end become the Period that
 * EditedMetaData.isPartOf tests for overlap, and the input file is kept as the metadata file.
 */
package nl.ixvodex.archive.util.metadata.editedMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.EditedDataMetaDataComplexType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Read an editedDataMetaData.xml file.
 */
public final class EditedMetaDataReader {

    private EditedMetaDataReader() {
    }

    /**
     * @return the meta data or null if the metadata file does not match the schema
     */
    public static EditedMetaData read(File input) throws IOException {
        // A schema failure returns null before any unmarshalling, so callers must check for null.
        if (!ArchiveMetadataUtil.verifySchema(input, "editedDataMetaData.xsd")) {
            return null;
        }
        EditedDataMetaDataComplexType metaData = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(input)),
                input.getPath(), EditedDataMetaDataComplexType.class);
        // Start and end are read separately and never compared. If the end lies before the start,
        // the Period is inverted, Period.isAnyTimeCommon reports no overlap with anything, and
        // EditedMetaData.isPartOf is false for every area and period.
        long startTime = ArchiveCastorUtils.getDateTime(metaData.getStartTime(), TimeZoneUtils.GMT);
        long endTime = ArchiveCastorUtils.getDateTime(metaData.getEndTime(), TimeZoneUtils.GMT);
        long creationTime = ArchiveCastorUtils.getDateTime(metaData.getCreationTime(), TimeZoneUtils.GMT);
        // The period is inclusive at both ends, so an edit ending exactly at a queried period's
        // start still counts as overlapping.
        return new EditedMetaData(creationTime, metaData.getAreaId(), new Period(startTime, endTime), input);
    }
}
