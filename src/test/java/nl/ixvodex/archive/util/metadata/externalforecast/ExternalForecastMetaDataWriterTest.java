/*
 * Writes one external-forecast NetCDF entry with ExternalForecastMetaDataWriter and reads the file
 * back through TestData.read. It checks the URL, forecast time, period, locations, series type and
 * source, then area and period matching and the event data type the data set belongs to.
 */
package nl.ixvodex.archive.util.metadata.externalforecast;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalForecastMetaDataWriterTest {

    @Test
    void writtenExternalForecastReadsBack(@TempDir File dir) throws Exception {
        File metaDataFile = new File(dir, "metaData.xml");
        ExternalForecastMetaDataWriter writer = new ExternalForecastMetaDataWriter();
        // The series covers 24 hours starting at T.
        TestData.Series series = new TestData.Series(T, T + 24 * HOUR);
        // Of the two times after the headers, the assertions show T + HOUR reads back as creation
        // time and T as the external forecast time.
        writer.addNetcdfContent(Set.of(), "forecast.nc", "north", ArchiveTimeSeriesType.EXTERNAL_FORECASTING, series,
                series.headers, T + HOUR, T, new ArrayList<>(), dir, "src");
        writer.write(metaDataFile);

        ExternalForecastMetaData read = (ExternalForecastMetaData) TestData.read(metaDataFile);
        assertEquals(1, read.netcdfFileCount());
        assertEquals("forecast.nc", read.getNetcdf(0).getUrl());
        assertEquals(T, read.getNetcdf(0).getExternalForecastTime());
        assertEquals(new Period(T, T + 24 * HOUR), read.getNetcdf(0).getPeriod());
        // getLocations filters by parameter id; the series has only loc1 with parameter H.
        assertEquals(Set.of("loc1"), read.getLocations(new String[]{"H"}));
        assertEquals(ArchiveTimeSeriesType.EXTERNAL_FORECASTING, read.getTimeSeriesType());
        assertEquals(Set.of("src"), read.getSourceIds());
        assertEquals(T + HOUR, read.getDataSetCreationTime());
        // The data covers T to T plus 24 hours, so T plus 23 to 25 hours overlaps its end, while T
        // plus 25 to 26 hours lies wholly after it.
        assertTrue(read.isPartOf("north", new Period(T + 23 * HOUR, T + 25 * HOUR)));
        assertFalse(read.isPartOf("north", new Period(T + 25 * HOUR, T + 26 * HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.EXTERNAL_FORECAST_TIMESERIES)));
    }
}
