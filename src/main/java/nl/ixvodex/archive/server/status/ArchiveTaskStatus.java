/*
 * Immutable status of one archive task: whether it is running or scheduled, its name and status
 * text, its interval and start and end times as strings, and its last run time as a number. The
 * no-arg constructor builds an empty value with nulls, false and Long.MIN_VALUE. ArchiveStatus
 * compares tasks only by status and name.
 */
package nl.ixvodex.archive.server.status;

import nl.ixvodex.util.Clasz;

public class ArchiveTaskStatus {
    public static final Clasz<ArchiveTaskStatus> clasz = Clasz.get(ArchiveTaskStatus.class);

    public ArchiveTaskStatus(){
        this.running = false;
        this.status = null;
        this.name = null;
        this.scheduled = false;
        this.runIntervalInSeconds = null;
        this.startTime = null;
        this.endTime = null;
        // Long.MIN_VALUE is the same empty marker that ArchiveStatus.NONE uses for its numbers.
        this.lastRunTime = Long.MIN_VALUE;
    }

    private final boolean running;
    private final String status;
    private final String name;
    private final boolean scheduled;
    private final String runIntervalInSeconds;
    private final String startTime;
    private final String endTime;
    private final long lastRunTime;

    public ArchiveTaskStatus(boolean running, String status, String name, boolean scheduled, String runIntervalInSeconds, String startTime, String endTime, long lastRunTime) {
        this.running = running;
        this.status = status;
        this.name = name;
        this.scheduled = scheduled;
        this.runIntervalInSeconds = runIntervalInSeconds;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastRunTime = lastRunTime;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public boolean isRunning() {
        return running;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public String getRunIntervalInSeconds() {
        return runIntervalInSeconds;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
