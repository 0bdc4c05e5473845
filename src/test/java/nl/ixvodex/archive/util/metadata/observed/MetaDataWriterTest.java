/*
 * Writes observed NetCDF metadata with MetaDataWriter, adds a second threshold crossing for the
 * same file afterwards, and reads the file back. It checks the entry's fields and that both the
 * crossing given with the content and the one added later are kept. It then calls
 * organiseAndWriteContent on the same writer and checks the file still holds one NetCDF entry.
 */
package nl.ixvodex.archive.util.metadata.observed;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossing;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataWriterTest {

    @Test
    void writtenObservedMetaDataReadsBackWithAllThresholdCrossings(@TempDir File dir) throws Exception {
        File metaDataFile = new File(dir, "metaData.xml");
        MetaDataWriter writer = new MetaDataWriter(null, null);
        TestData.Series series = new TestData.Series(T - 24 * HOUR, T);
        // The content comes with crossings for threshold warning.
        writer.addNetcdfContent(Set.of(), "observed.nc", "north", ArchiveTimeSeriesType.EXTERNAL_HISTORICAL, series,
                series.headers, T, T, crossings("warning"), dir, "src");
        // Keyed by the same URL, so the alarm crossing must join the observed.nc entry rather than
        // start a new one.
        writer.addThresholdCrossing("observed.nc", crossings("alarm"));
        writer.write(metaDataFile);

        ObservedMetaData read = (ObservedMetaData) TestData.read(metaDataFile);
        assertEquals(1, read.netcdfFileCount());
        assertEquals("observed.nc", read.getNetcdf(0).getUrl());
        assertEquals(new Period(T - 24 * HOUR, T), read.getNetcdf(0).getPeriod());
        assertEquals(Set.of("loc1"), read.getNetcdf(0).getLocations(new String[]{"H"}));
        assertEquals(ArchiveTimeSeriesType.EXTERNAL_HISTORICAL, read.getTimeSeriesType());
        assertEquals(Set.of("src"), read.getSourceIds());
        assertTrue(read.isThresholdCrossed("warning"));
        assertTrue(read.isThresholdCrossed("alarm"));
        assertEquals(T, read.getDataSetCreationTime());
        // The data covers T minus 24 hours to T; a period around T overlaps its end, one from T
        // plus 1 to 2 hours lies after it.
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        assertFalse(read.isPartOf("north", new Period(T + HOUR, T + 2 * HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.OBSERVED_TIMESERIES)));
        // organiseAndWriteContent merges into the same file, which must still read back
        writer.organiseAndWriteContent();
        // Still one entry shows the merge did not duplicate observed.nc.
        assertEquals(1, ((ObservedMetaData) TestData.read(metaDataFile)).netcdfFileCount());
    }

    /**
     * Each call gives a fresh mutable list with one crossing set for loc1 and H, holding the given
     * threshold id with value 2.5.
     */
    private static ArrayList<ThresholdCrossings> crossings(String thresholdId) {
        ThresholdCrossings crossings = new ThresholdCrossings("loc1", "H", null, null);
        crossings.addThresholdCrossing(new ThresholdCrossing(thresholdId, 2.5f));
        return new ArrayList<>(List.of(crossings));
    }
}
