/*
 * Holds the metadata of one archived run (times, ids, version, what-if scenarios and time series
 * sources) in fields that are fixed once built. Values are set one by one on the nested Builder,
 * whose fluent setters each return the same builder. build() then hands the builder to the private
 * constructor, which copies every field. The reader fills a builder from parsed XML and the writer
 * reads the getters back when marshalling, so a field never set on the builder keeps its default.
 */
package nl.ixvodex.archive.util.runinfo;

import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.TripleBox;

public final class ArchiveRunInfo {
    private final long time0;
    private final long dispatchTime;
    private final long forecastLength;
    private final String mcId;
    private final String fewsVersion;
    private final String userId;
    private final String workflowId;
    private final String fssId;
    private final String description;
    private final String configRevisionNumber;
    private final int buildNumber;
    /**
     * Each entry holds id, name and description of a what-if scenario, in that order, which is the
     * order the writer unpacks them in.
     */
    private final Set<TripleBox<String, String, String>> whatIfScenarioDescriptorsInfo;
    private final Set<TimeSeriesSource> sources;
    private final String taskRunId;

    /**
     * Only reachable through Builder.build(); the two sets are taken by reference, so the instance
     * shares the builder's sources set and the caller's what-if set.
     */
    private ArchiveRunInfo(Builder builder) {
        whatIfScenarioDescriptorsInfo = builder.whatIfScenarioDescriptorsInfo;
        buildNumber = builder.buildNumber;
        fewsVersion = builder.fewsVersion;
        dispatchTime = builder.dispatchTime;
        time0 = builder.time0;
        userId = builder.userId;
        mcId = builder.mcId;
        fssId = builder.fssId;
        description = builder.description;
        workflowId = builder.workflowId;
        forecastLength = builder.forecastLength;
        configRevisionNumber = builder.configRevisionId;
        taskRunId = builder.taskRunId;
        this.sources = builder.sources;
    }

    public Set<TripleBox<String, String, String>> getWhatIfScenarioDescriptorsInfo() {
        return whatIfScenarioDescriptorsInfo;
    }

    public Set<TimeSeriesSource> getSources() {
        return sources;
    }

    public String getTaskRunId() {
        return taskRunId;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public long getTime0() {
        return time0;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getConfigRevisionNumber() {
        return configRevisionNumber;
    }

    public long getForecastLength() {
        return forecastLength;
    }

    public String getDescription() {
        return description;
    }

    public String getMcId() {
        return mcId;
    }

    public String getFssId() {
        return fssId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFewsVersion() {
        return fewsVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public static final class Builder {
        /**
         * Long.MIN_VALUE here and for time0 and forecastLength, -1 for buildNumber and null for
         * the strings mark values that were never set.
         */
        private long dispatchTime = Long.MIN_VALUE;
        /**
         * Stays null unless whatIfScenarioInfo is called.
         */
        private Set<TripleBox<String, String, String>> whatIfScenarioDescriptorsInfo;
        private long time0 = Long.MIN_VALUE;
        private String taskRunId = null;
        /**
         * Created once per builder and handed to every instance it builds, so sources added after
         * build() also appear in instances built earlier.
         */
        private final Set<TimeSeriesSource> sources = new HashSet<>();
        private String fewsVersion = null;
        private int buildNumber = -1;
        private String userId = null;
        private String description = null;
        private String workflowId = null;
        private String mcId = null;
        private String fssId = null;
        private String configRevisionId = null;
        private long forecastLength = Long.MIN_VALUE;

        public Builder buildNumber(int buildNumber) {
            this.buildNumber = buildNumber;
            return this;
        }

        public Builder whatIfScenarioInfo(Set<TripleBox<String, String, String>> whatIfScenarioDescriptorsInfo) {
            this.whatIfScenarioDescriptorsInfo = whatIfScenarioDescriptorsInfo;
            return this;
        }

        public Builder fewsVersion(String fewsVersion) {
            this.fewsVersion = fewsVersion;
            return this;
        }

        /**
         * Adds to the collected sources rather than replacing them; because TimeSeriesSource does
         * not override equals, two sources with equal fields both stay in the set unless they are
         * the same object.
         */
        public Builder addTimeSeriesSource(Set<TimeSeriesSource> sources) {
            this.sources.addAll(sources);
            return this;
        }

        public Builder dispatchTime(long dispatchTime) {
            this.dispatchTime = dispatchTime;
            return this;
        }

        public Builder time0(long time0) {
            this.time0 = time0;
            return this;
        }

        public Builder workflowId(String workflowId) {
            this.workflowId = workflowId;
            return this;
        }

        public Builder taskRunId(String taskRunId) {
            this.taskRunId = taskRunId;
            return this;
        }

        /**
         * Stored as the configRevisionNumber of the built instance.
         */
        public Builder configRevisionId(String configRevisionId) {
            this.configRevisionId = configRevisionId;
            return this;
        }

        public Builder forecastLength(long forecastLength) {
            this.forecastLength = forecastLength;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder mcId(String mcId) {
            this.mcId = mcId;
            return this;
        }

        public Builder fssId(String fssId) {
            this.fssId = fssId;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new instance from the builder's current
         * state.
         */
        public ArchiveRunInfo build() {
            return new ArchiveRunInfo(this);
        }
    }


}
