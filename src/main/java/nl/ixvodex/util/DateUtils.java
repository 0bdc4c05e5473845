/*
 * Helpers for times in epoch milliseconds.
 */
package nl.ixvodex.util;

public final class DateUtils
{
	private DateUtils() { }

	/**
	 * Rounds down to a whole second; Long.MIN_VALUE and Long.MAX_VALUE are returned unchanged.
	 */
	public static long roundTimeToWholeSeconds(final long time) {
		if(time == Long.MIN_VALUE || time == Long.MAX_VALUE) return time;
		return Math.floorDiv(time, TimeUnit.SECOND_MILLIS) * TimeUnit.SECOND_MILLIS;
	}
}
