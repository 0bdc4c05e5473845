/*
 * Holds one pending step for a data-set folder: the folder, the time it was created, an action
 * code and the kind of data set. Actions sort oldest first by creation time.
 */
package nl.ixvodex.archive.server.tools;

import java.io.File;

public class Action implements Comparable<Action> {

    private final long creationTime;
    private final File file;
    /**
     * The action code comes from configuration and is kept as given; nothing here checks or runs
     * it.
     */
    private final String action;
    private final Type type;

    /**
     * Orders only by creation time, ascending; two actions created at the same millisecond compare
     * as equal, whatever their files or actions.
     */
    @Override
    public int compareTo(Action action) {
        if (this.creationTime > action.creationTime) return 1;
        if (this.creationTime < action.creationTime) return -1;
        return 0;
    }

    public enum Type {
        SIMULATED,
        EXTERNAL_FORECAST,
        OBSERVED,
        MESSAGES,
        CONFIG,
        RATINGCURVES
    }

    public Action(final long creationTime, final File file, String action, Type type) {
        this.creationTime = creationTime;
        this.file = file;
        this.action = action;
        this.type = type;
    }

    /**
     * Returns the creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    public String getAction() {
        return action;
    }

    public File getFile() {
        return file;
    }

    public Type getType() {
        return type;
    }

}
