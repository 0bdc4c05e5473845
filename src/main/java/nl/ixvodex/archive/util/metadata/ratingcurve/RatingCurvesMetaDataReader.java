/*
 * Builds a RatingCurvesMetaData from an XML metadata file. readMetaData first checks the file
 * against the ratingCurvesMetaData.xsd schema and returns null if that check fails. It then
 * unmarshals the file with Castor and turns each ratingCurves element into a RatingCurves entry,
 * in document order.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.RatingCurvesComplexType;
import nl.ixvodex.fews.castor.archive.RatingCurvesMetaDataComplexType;
import nl.ixvodex.util.TimeZoneUtils;

public final class RatingCurvesMetaDataReader {
    private RatingCurvesMetaDataReader() {}

    public static RatingCurvesMetaData readMetaData(File file) throws IOException {
        if (!ArchiveMetadataUtil.verifySchema(file, "ratingCurvesMetaData.xsd"))
            return null;

        final Reader reader = new BufferedReader(new FileReader(file));
        final RatingCurvesMetaDataComplexType metaDataType = ArchiveCastorUtils.unmarshal(reader, file.getPath(), RatingCurvesMetaDataComplexType.class);

        final var metaData = new RatingCurvesMetaData(file);

        // Entries are added in element order, so index i in the result holds the i-th ratingCurves
        // element.
        for (int i = 0; i < metaDataType.getRatingCurvesCount(); i++) {
            final RatingCurvesComplexType ratingCurvesType = metaDataType.getRatingCurves(i);
            final String url = ratingCurvesType.getRelativeFilePath();
            final String areaId = ratingCurvesType.getAreaId();
            // The time is read in GMT, the same zone RatingCurves uses when it writes the creation
            // time back to XML.
            final long creationTime = ArchiveCastorUtils.getDateTime(ratingCurvesType.getCreationTime(), TimeZoneUtils.GMT);
            metaData.addRatingCurves(new RatingCurves(url, areaId, creationTime));
        }
        return metaData;
    }
}
