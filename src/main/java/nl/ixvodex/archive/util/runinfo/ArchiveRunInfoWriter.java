/*
 * Writes an ArchiveRunInfo to an XML file, with all real work done in close. The constructor opens
 * the file for UTF-8 output, setRunInfo stores the object, and close maps it onto the castor types
 * and marshals it. setRunInfo must therefore be called before close. Date-times are written in
 * GMT, and the writer is closed even when mapping or marshalling fails.
 */
package nl.ixvodex.archive.util.runinfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ArchiveRunInfoComplexType;
import nl.ixvodex.fews.castor.archive.TimeSeriesSourceComplexType;
import nl.ixvodex.fews.castor.archive.WhatIfScenarioComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class ArchiveRunInfoWriter implements AutoCloseable {

    private final File file;
    private final Writer writer;
    private ArchiveRunInfo runInfo = null;

    /**
     * Constructs a new ArchiveRunInfoWriter to write to a given file.
     */
    public ArchiveRunInfoWriter(File file) throws IOException {
        this.file = file;
        // Opening happens here, so the file is created or emptied on construction, before any run
        // info is supplied.
        this.writer = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
    }

    /**
     * Sets the archive run info.
     */
    public void setRunInfo(final ArchiveRunInfo runInfo) {
        this.runInfo = runInfo;
    }

    /**
     * Writes the run info to the file and closes the writer.
     */
    public void close() throws IOException {
        // The finally block releases the file handle on any exception from the mapping or marshal
        // steps; the exception still propagates to the caller.
        try {
            ArchiveRunInfoComplexType archiveRunInfoType = new ArchiveRunInfoComplexType();
            archiveRunInfoType.setTaskRunId(this.runInfo.getTaskRunId());

            this.runInfo.getSources().forEach(source -> {
                TimeSeriesSourceComplexType timeSeriesSourceType = new TimeSeriesSourceComplexType();
                timeSeriesSourceType.setTaskRunId(source.getTaskRunId());
                timeSeriesSourceType.setWorkflowId(source.getWorkflowId());
                // Time zeros are rounded to whole seconds before conversion, as are time0 and dispatchTime below.
                timeSeriesSourceType.setTimeZero(ArchiveCastorUtils.createDateTime(
                        DateUtils.roundTimeToWholeSeconds(source.getTimeZero()), TimeZoneUtils.GMT));
                archiveRunInfoType.addTimeSeriesSource(timeSeriesSourceType);
            });

            if (this.runInfo.getWhatIfScenarioDescriptorsInfo() != null) this.runInfo.getWhatIfScenarioDescriptorsInfo().forEach(item -> {
                WhatIfScenarioComplexType whatIfScenarioType = new WhatIfScenarioComplexType();
                whatIfScenarioType.setId(item.getValue0());
                whatIfScenarioType.setName(item.getValue1());

                // Falls back to the name when the description is null or empty, so a scenario
                // named "Dry" with description "" is written with description "Dry".
                if (item.getValue2() != null && !item.getValue2().isEmpty()) {
                    whatIfScenarioType.setDescription(item.getValue2());
                } else {
                    whatIfScenarioType.setDescription(item.getValue1());
                }
                archiveRunInfoType.addWhatIfScenario(whatIfScenarioType);
            });

            archiveRunInfoType.setWorkflowId(this.runInfo.getWorkflowId());
            archiveRunInfoType.setTime0(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(this.runInfo.getTime0()), TimeZoneUtils.GMT));
            archiveRunInfoType
                    .setDispatchTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(this.runInfo.getDispatchTime()), TimeZoneUtils.GMT));
            archiveRunInfoType.setConfigRevisionId(this.runInfo.getConfigRevisionNumber());
            archiveRunInfoType.setDescription(this.runInfo.getDescription());
            archiveRunInfoType.setUserId(this.runInfo.getUserId());
            archiveRunInfoType.setFssId(this.runInfo.getFssId());
            archiveRunInfoType.setMcId(this.runInfo.getMcId());
            // Version and build number are written only as a pair and only when a version is set,
            // so a build number of -1 is written only if a version is present; forecastLength is
            // never written.
            if (this.runInfo.getFewsVersion() != null) {
                archiveRunInfoType.setFewsVersion(this.runInfo.getFewsVersion());
                archiveRunInfoType.setBuildNumber(this.runInfo.getBuildNumber());
            }

            // Root element name and schema file name are the same for every run info file.
            ArchiveCastorUtils.marshal(writer, file.getPath(), archiveRunInfoType, "runInfo", "runInfo.xsd");

        } finally {
            writer.close();
        }
    }

    public String toString() {
        return file.getPath();
    }
}
