/*
 * Writes one simulated-historical NetCDF entry with its writer and reads it back through
 * SimulatedHistoricalMetaDataReader directly, checking URL, area, source, period and locations.
 * write takes no file: the metaData.xml is read from the folder passed to addNetcdfContent.
 */
package nl.ixvodex.archive.util.metadata.simulatedhistorical;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulatedHistoricalMetaDataWriterTest {

    @Test
    void writtenSimulatedHistoricalReadsBack(@TempDir File dir) throws Exception {
        SimulatedHistoricalMetaDataWriter writer = new SimulatedHistoricalMetaDataWriter();
        TestData.Series series = new TestData.Series(T - 240 * HOUR, T);
        // One second of slack before the call, because the creation time is checked against
        // wall-clock time.
        long before = System.currentTimeMillis() - 1000;
        writer.addNetcdfContent(Set.of(), "historical.nc", "north", ArchiveTimeSeriesType.SIMULATED_HISTORICAL, series,
                series.headers, T, T, new ArrayList<>(), dir, "src");
        writer.write();

        SimulatedHistoricalMetaData read = SimulatedHistoricalMetaDataReader.readMetaData(new File(dir, "metaData.xml"));
        assertEquals(1, read.netcdfFileCount());
        assertEquals("historical.nc", read.getNetcdf(0).getUrl());
        assertEquals("north", read.getNetcdf(0).getAreaId());
        assertEquals("src", read.getNetcdf(0).getSourceId());
        assertEquals(new Period(T - 240 * HOUR, T), read.getNetcdf(0).getPeriod());
        assertEquals(Set.of("loc1"), read.getNetcdf(0).getLocations(new String[]{"H"}));
        // The creation time lies between the test start and now, not at the T passed in, so the
        // data set carries the time it was written.
        assertTrue(read.getDataSetCreationTime() >= before && read.getDataSetCreationTime() <= System.currentTimeMillis());
    }
}
