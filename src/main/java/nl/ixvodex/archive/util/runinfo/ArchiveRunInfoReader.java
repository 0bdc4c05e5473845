/*
 * Parses a run info XML file into an ArchiveRunInfo during construction, so getRunInfo only
 * returns the prepared result. Time series sources and what-if scenarios are turned into sets, and
 * every date-time is read as GMT into a millisecond long. The file reader stays open until close
 * is called.
 */
package nl.ixvodex.archive.util.runinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ArchiveRunInfoComplexType;
import nl.ixvodex.fews.castor.archive.TimeSeriesSourceComplexType;
import nl.ixvodex.fews.castor.archive.WhatIfScenarioComplexType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.TripleBox;

public class ArchiveRunInfoReader implements AutoCloseable {

    private final Reader reader;
    private final File file;
    private final ArchiveRunInfo runInfo;

    /**
     * Constructs a new ArchiveRunInfoReader to read from a given file.
     */
    public ArchiveRunInfoReader(File file) throws IOException {

        // Kept only so toString can report the path.
        this.file = file;
        this.reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
        // The whole file is unmarshalled in one call before any field is mapped.
        ArchiveRunInfoComplexType archiveRunInfoType = ArchiveCastorUtils.unmarshal(reader, file.getPath(), ArchiveRunInfoComplexType.class);
        Set<TimeSeriesSource> sources = new HashSet<>();
        for (TimeSeriesSourceComplexType timeSeriesSourceType : archiveRunInfoType.getTimeSeriesSource()) {
            String workflow = timeSeriesSourceType.getWorkflowId();
            String timeseriesSourceTaskRunId = timeSeriesSourceType.getTaskRunId();
            long timeZero = ArchiveCastorUtils.getDateTime(timeSeriesSourceType.getTimeZero(), TimeZoneUtils.GMT);
            sources.add(new TimeSeriesSource(timeZero, workflow, timeseriesSourceTaskRunId));
        }
        // Id, name and description are boxed in that order, matching how the writer unpacks them.
        Set<TripleBox<String, String, String>> whatIfScenarioDescriptorsInfo = new HashSet<>();
        for (WhatIfScenarioComplexType whatIfScenarioType : archiveRunInfoType.getWhatIfScenario()) {
            whatIfScenarioDescriptorsInfo.add(new TripleBox<>(whatIfScenarioType.getId(), whatIfScenarioType.getName(),
                    whatIfScenarioType.getDescription()));
        }
        // forecastLength is not in the file and keeps the builder default Long.MIN_VALUE, as
        // buildNumber keeps -1 when the file has none.
        runInfo = new ArchiveRunInfo.Builder()
                .mcId(archiveRunInfoType.getMcId()).fssId(archiveRunInfoType.getFssId())
                .workflowId(archiveRunInfoType.getWorkflowId()).whatIfScenarioInfo(whatIfScenarioDescriptorsInfo)
                .description(archiveRunInfoType.getDescription()).configRevisionId(archiveRunInfoType.getConfigRevisionId())
                .dispatchTime(ArchiveCastorUtils.getDateTime(archiveRunInfoType.getDispatchTime(), TimeZoneUtils.GMT))
                .time0(ArchiveCastorUtils.getDateTime(archiveRunInfoType.getTime0(), TimeZoneUtils.GMT))
                .userId(archiveRunInfoType.getUserId()).addTimeSeriesSource(sources)
                .taskRunId(archiveRunInfoType.getTaskRunId()).fewsVersion(archiveRunInfoType.getFewsVersion())
                .buildNumber(archiveRunInfoType.hasBuildNumber() ? archiveRunInfoType.getBuildNumber() : -1)
                .build();
    }

    /**
     * @return archive run info
     */
    public ArchiveRunInfo getRunInfo() {
        return runInfo;
    }

    /**
     * Closes this reader.
     */
    public void close() throws IOException {
        // Closing only releases the file; the parsed run info stays available afterwards.
        reader.close();
    }

    public String toString() {
        return file.getPath();
    }
}
