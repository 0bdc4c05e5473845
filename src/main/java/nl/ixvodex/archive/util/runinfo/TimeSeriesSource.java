/*
 * Value object for one time series source: its time zero in milliseconds, workflow id and task run
 * id. Without equals or hashCode, sets compare instances by identity.
 */
package nl.ixvodex.archive.util.runinfo;

public class TimeSeriesSource {
    private final long timeZero;
    private final String workflowId;
    private final String taskRunId;

    public TimeSeriesSource(long timeZero, String workflowId, String taskRunId) {
        this.timeZero = timeZero;
        this.workflowId = workflowId;
        this.taskRunId = taskRunId;
    }

    public long getTimeZero() {
        return timeZero;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getTaskRunId() {
        return taskRunId;
    }
}
