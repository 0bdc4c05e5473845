/*
 * Writes an ArchiveRunInfo with every builder field set through ArchiveRunInfoWriter and reads it
 * back with ArchiveRunInfoReader. It then overwrites the same file with a minimal run info and
 * checks the defaults for what was left out.
 */
package nl.ixvodex.archive.util.runinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Set;

import nl.ixvodex.util.TripleBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveRunInfoTest
{
    @Test
    void writtenRunInfoReadsBackToTheSameValues(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "runInfo.xml");
        ArchiveRunInfo runInfo = new ArchiveRunInfo.Builder().taskRunId("task1").workflowId("Forecast")
                .time0(1_600_000_000_000L).dispatchTime(1_600_000_123_456L).configRevisionId("r12")
                .description("daily run").userId("user").mcId("mc00").fssId("fss01")
                .addTimeSeriesSource(Set.of(new TimeSeriesSource(1_599_990_000_000L, "Import", "task0")))
                .whatIfScenarioInfo(Set.of(new TripleBox<>("w1", "Dry", ""))).fewsVersion("2024.01").buildNumber(42)
                .build();
        ArchiveRunInfoWriter writer = new ArchiveRunInfoWriter(file);
        writer.setRunInfo(runInfo);
        writer.close();

        ArchiveRunInfo read;
        // Try-with-resources closes the reader before the assertions and before the file is reused
        // below.
        try (ArchiveRunInfoReader reader = new ArchiveRunInfoReader(file))
        {
            read = reader.getRunInfo();
        }
        assertEquals("task1", read.getTaskRunId());
        assertEquals("Forecast", read.getWorkflowId());
        assertEquals(1_600_000_000_000L, read.getTime0());
        // Dispatch time 1_600_000_123_456 comes back as 1_600_000_123_000: the milliseconds are
        // dropped, while time zero, already on a whole second, is unchanged.
        assertEquals(1_600_000_123_000L, read.getDispatchTime());
        assertEquals("r12", read.getConfigRevisionNumber());
        assertEquals("daily run", read.getDescription());
        assertEquals("user", read.getUserId());
        assertEquals("mc00", read.getMcId());
        assertEquals("fss01", read.getFssId());
        TimeSeriesSource source = read.getSources().iterator().next();
        assertEquals(1_599_990_000_000L, source.getTimeZero());
        assertEquals("Import", source.getWorkflowId());
        assertEquals("task0", source.getTaskRunId());
        // The scenario was built with an empty third field and is expected back with Dry, its
        // second field, in that place.
        assertEquals(Set.of(new TripleBox<>("w1", "Dry", "Dry")), read.getWhatIfScenarioDescriptorsInfo());
        assertEquals("2024.01", read.getFewsVersion());
        assertEquals(42, read.getBuildNumber());

        // no what-if scenarios and no version: nothing written for them
        writer = new ArchiveRunInfoWriter(file);
        writer.setRunInfo(new ArchiveRunInfo.Builder().taskRunId("task2").time0(1_600_000_000_000L).dispatchTime(1_600_000_000_000L).build());
        writer.close();
        try (ArchiveRunInfoReader reader = new ArchiveRunInfoReader(file))
        {
            read = reader.getRunInfo();
        }
        // A missing what-if set reads back as an empty set rather than null, an unset version as
        // null and an unset build number as -1.
        assertEquals(Set.of(), read.getWhatIfScenarioDescriptorsInfo());
        assertNull(read.getFewsVersion());
        assertEquals(-1, read.getBuildNumber());
    }
}
