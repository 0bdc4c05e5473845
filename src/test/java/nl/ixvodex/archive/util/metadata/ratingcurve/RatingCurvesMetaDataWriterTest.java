/*
 * Writes one rating-curves entry through organiseAndWriteContent, which takes a map from area id
 * to folder, and reads the metaData.xml it places in the folder for north, checking the entry,
 * creation time, matching and event data type.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RatingCurvesMetaDataWriterTest {

    @Test
    void writtenRatingCurvesReadBack(@TempDir File dir) throws Exception {
        // Constructed with null; the written file still lands in the folder the map gives for
        // north.
        RatingCurvesMetaData written = new RatingCurvesMetaData(null);
        written.addRatingCurves(new RatingCurves("curves.xml", "north", T));
        RatingCurvesMetaDataWriter.organiseAndWriteContent(written, Map.of("north", dir));

        RatingCurvesMetaData read = (RatingCurvesMetaData) TestData.read(new File(dir, "metaData.xml"));
        assertEquals(1, read.getRatingCurvesFilesCount());
        assertEquals("curves.xml", read.getRatingCurves(0).getUrl());
        assertEquals("north", read.getRatingCurves(0).getAreaId());
        assertEquals(T, read.getDataSetCreationTime());
        // Creation time T is the only time given: a period around T matches, one starting an hour
        // after T does not.
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        assertFalse(read.isPartOf("north", new Period(T + HOUR, T + 2 * HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.RATING_CURVES)));
    }
}
