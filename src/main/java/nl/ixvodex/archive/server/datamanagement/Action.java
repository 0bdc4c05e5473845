/*
 * Holds one immutable data management action: when it was created, the file it concerns, an action
 * text, a data type and a source id.
 */
package nl.ixvodex.archive.server.datamanagement;

import java.io.File;
import java.util.Objects;

public class Action implements Comparable<Action> {
	private final long creationTime;
	private final File file;
	private final String action;
	private final Type type;
	private final String sourceId;
	
	@Override
	public int compareTo(final Action otherAction) {
		return  Long.compare(creationTime, otherAction.creationTime);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(creationTime, file, action, type, sourceId);
	}
	
	@Override
	public boolean equals(final Object object) {
		if (!(object instanceof Action)) {
			return false;
		}
		
		final Action other = (Action) object;
		return creationTime == other.creationTime && Objects.equals(file, other.file) && Objects.equals(action, other.action)
				&& type == other.type && Objects.equals(sourceId, other.sourceId);
	}
	
	public static enum Type {SIMULATED, EXTERNAL_FORECAST, OBSERVED, MESSAGES, CONFIG, RATINGCURVES, PRODUCTS, SNAPSHOT, LOG_FILES};
	
	public Action(final long creationTime, final File file, final String action, final Type type, final String sourceId) {
		this.creationTime = creationTime;
		this.file = file;
		this.action = action;
		this.type = type;
		this.sourceId = sourceId;
	}
	
	/**
	 * Null source id and action are reported as empty strings, while equals and hashCode still see
	 * the raw null.
	 */
	public String getSourceId() {
		return sourceId != null ? sourceId : "";
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public String getAction() {
		return action != null ? action : "";
	}

	public File getFile() {
		return file;
	}
	
	public Type getType() {
		return type;
	}
	
}
