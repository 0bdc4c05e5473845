/*
 * Round-trips simulation metadata: a run-info file is written and closed first,
 * SimulationMetaDataWriter is given its path plus NetCDF, modifier, report and state content, and
 * TestData.read parses the written XML back for checks. Values such as workflow id Forecast reach
 * the result only through that run-info file, so it must exist before writing. A second test
 * checks that ensemble members at different locations keep both locations. A third checks that
 * metadata whose run-info file was never written falls back to Long.MIN_VALUE times and a null
 * workflow id.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfo;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfoWriter;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationMetaDataWriterTest {

    @Test
    void writtenSimulationWithRunInfoReadsBack(@TempDir File dir) throws Exception {
        File runInfoFile = new File(dir, "runInfo.xml");
        ArchiveRunInfoWriter runInfoWriter = new ArchiveRunInfoWriter(runInfoFile);
        runInfoWriter.setRunInfo(new ArchiveRunInfo.Builder().taskRunId("task1").workflowId("Forecast").time0(T)
                .dispatchTime(T + HOUR).addTimeSeriesSource(Set.of()).whatIfScenarioInfo(Set.of()).build());
        // Closed before the metadata writer is built, because that writer is handed the same file
        // and the assertions expect its workflow id and time zero.
        runInfoWriter.close();

        File metaDataFile = new File(dir, "metaData.xml");
        Properties properties = new Properties();
        properties.put("model", "m1");
        // One second of slack below the current time lets the creation-time range check pass even
        // if the stored time is cut to whole seconds.
        long before = System.currentTimeMillis() - 1000;
        SimulationMetaDataWriter writer = new SimulationMetaDataWriter("north", "src", metaDataFile, runInfoFile,
                ArchiveTimeSeriesType.SIMULATED_FORECASTING, "set", properties);
        TestData.Series series = new TestData.Series(T, T + 48 * HOUR);
        // The last argument adds a second source id, so source ids read back as src from the
        // constructor plus model; a T given here is what getCreationTimeNetcdfFile is expected to
        // return for sim.nc.
        writer.addNetcdfContent(Set.of(new Box<>("ensemble", "E1")), "sim.nc", "north", ArchiveTimeSeriesType.SIMULATED_FORECASTING,
                series, series.headers, T, T, new ArrayList<>(), metaDataFile, "model");
        writer.addModifiersFile(new File(dir, "modifiers/m.xml"));
        writer.addReportsFile(new File(dir, "reports/r.html"));
        writer.addModuleStateContent(new File(dir, "states/mi20200913122640.zip"), "mi", T, "main");
        writer.write(metaDataFile);
        long after = System.currentTimeMillis();

        SimulationMetaData read = (SimulationMetaData) TestData.read(metaDataFile);
        assertEquals("north", read.getAreaId());
        assertEquals(T, read.getTime0());
        assertEquals("Forecast", read.getWorkFlowId());
        assertEquals(Set.of("src", "model"), read.getSourceIds());
        assertEquals("m1", read.getProperties().get("model"));
        assertEquals("sim.nc", read.getNetcdf(0).getUrl());
        assertEquals(Set.of(new Box<>("ensemble", "E1")), read.getNetcdf(0).getMatchingAttributes());
        assertEquals(new Period(T, T + 48 * HOUR), read.getNetcdf(0).getPeriod());
        // The modifier file lies in dir/modifiers, beside metaData.xml in dir, so its path is
        // expected relative to the metadata folder and joined with the platform separator.
        assertEquals("modifiers" + File.separator + "m.xml", read.getRelativeModifierPath(0));
        assertEquals("reports" + File.separator + "r.html", read.getRelativeReportsPath(0));
        assertEquals("mi", read.getStateContent(0).getModuleInstanceId());
        assertEquals(T, read.getStateContent(0).getCreationTime());
        assertTrue(read.getDataSetCreationTime() >= before && read.getDataSetCreationTime() <= after);
        // Both windows overlap the 48-hour series period T to T+48h, yet only the one holding T is
        // expected to match, so the check is against an instant at T rather than the series
        // period.
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        assertFalse(read.isPartOf("north", new Period(T + HOUR, T + 2 * HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.SIMULATED_TIMESERIES)));
        assertEquals(T, read.getCreationTimeNetcdfFile("sim.nc"));
    }

    @Test
    void ensembleMembersAtTwoLocationsKeepBothLocations(@TempDir File dir) throws Exception {
        File runInfoFile = new File(dir, "runInfo.xml");
        ArchiveRunInfoWriter runInfoWriter = new ArchiveRunInfoWriter(runInfoFile);
        runInfoWriter.setRunInfo(new ArchiveRunInfo.Builder().taskRunId("task1").time0(T).dispatchTime(T).build());
        runInfoWriter.close();
        File metaDataFile = new File(dir, "metaData.xml");
        SimulationMetaDataWriter writer = new SimulationMetaDataWriter("north", "src", metaDataFile, runInfoFile,
                ArchiveTimeSeriesType.SIMULATED_FORECASTING, "set", new Properties());
        TestData.Series series = new TestData.Series(T, T + HOUR);
        // One row holding two members of ensemble E at loc1 and loc2; both locations must survive
        // into the NetCDF entry.
        TimeSeriesHeader[][] headers = {{member("loc1", "1"), member("loc2", "2")}};
        writer.addNetcdfContent(Set.of(), "ens.nc", "north", ArchiveTimeSeriesType.SIMULATED_FORECASTING,
                series, headers, T, T, new ArrayList<>(), metaDataFile, "model");
        writer.write(metaDataFile);

        SimulationMetaData read = (SimulationMetaData) TestData.read(metaDataFile);
        // Filters on parameter H, which every header built by member reports.
        assertEquals(Set.of("loc1", "loc2"), read.getNetcdf(0).getLocations(new String[]{"H"}));
    }

    @Test
    void metaDataWithoutRunInfoHasNoTimeZero(@TempDir File dir) {
        // The run-info file is never created, so nothing can be read from it.
        SimulationMetaData metaData = new SimulationMetaData(T, "north", "src", new File(dir, "runInfo.xml"),
                ArchiveTimeSeriesType.SIMULATED_FORECASTING, new File(dir, "metaData.xml"), "set", new Properties());
        assertEquals(Long.MIN_VALUE, metaData.getTime0());
        assertEquals(Long.MIN_VALUE, metaData.getDispatchTime());
        assertNull(metaData.getWorkFlowId());
        // Time zero is Long.MIN_VALUE here, so even a window around the T passed to the
        // constructor is not matched.
        assertFalse(metaData.isPartOf("north", new Period(T - HOUR, T + HOUR)));
    }

    /**
     * Anonymous header in which only location and member id vary; parameter H, ensemble E, member
     * index 0 and no domain parameters are fixed.
     */
    private static TimeSeriesHeader member(String locationId, String memberId) {
        return new TimeSeriesHeader() {
            public String getLocationId() { return locationId; }
            public String getParameterId() { return "H"; }
            public String getEnsembleId() { return "E"; }
            public String getEnsembleMemberId() { return memberId; }
            public int getEnsembleMemberIndex() { return 0; }
            public int getDomainParameterCount() { return 0; }
            public String getDomainParameterId(int index) { return null; }
        };
    }
}
