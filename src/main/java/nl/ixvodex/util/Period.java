/*
 * Immutable time period, start and end inclusive, in epoch milliseconds.
 */
package nl.ixvodex.util;

import java.util.Date;

public final class Period
{
	/**
	 * Bounded by the long extremes, so contains is true for every time.
	 */
	public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);
	/** Empty period; compare by identity. */
	public static final Period NEVER = new Period(Long.MAX_VALUE, Long.MIN_VALUE);

	private final long startTime;
	private final long endTime;

	public Period(final long startTime, final long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Returns a new Date on each call, so changing the returned Date leaves the period unchanged.
	 */
	public Date getStartDate() {
		return new Date(startTime);
	}

	public Date getEndDate() {
		return new Date(endTime);
	}

	/**
	 * End minus start in milliseconds: 1000..4000 gives 3000.
	 */
	public long getDuration() {
		return endTime - startTime;
	}

	/**
	 * Inclusive at both ends. NEVER contains nothing, because no time is both at least
	 * Long.MAX_VALUE and at most Long.MIN_VALUE.
	 */
	public boolean contains(final long time) {
		return time >= startTime && time <= endTime;
	}

	public boolean isAnyTimeCommon(final Period period) {
		return isAnyTimeCommon(period.startTime, period.endTime);
	}

	public boolean isAnyTimeCommon(final long startTime, final long endTime) {
		// Both ranges must be in order and must touch or overlap: 1000..2000 and 2000..3000 share
		// 2000 and give true, while any test involving NEVER is false.
		return startTime <= endTime && this.startTime <= this.endTime && startTime <= this.endTime && endTime >= this.startTime;
	}

	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Period)) return false;
		final Period other = (Period) o;
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal periods hash alike.
		return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
	}
}
