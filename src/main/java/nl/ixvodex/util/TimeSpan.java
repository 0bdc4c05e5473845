/*
 * A number of calendar time units, such as 3 months.
 */
package nl.ixvodex.util;

import java.util.Calendar;

public final class TimeSpan
{
	/** No time span; compare by identity. */
	public static final TimeSpan NONE = new TimeSpan(null, 0);

	private final TimeUnit unit;
	private final int multiplier;

	private TimeSpan(final TimeUnit unit, final int multiplier) {
		this.unit = unit;
		this.multiplier = multiplier;
	}

	public static TimeSpan getInstance(final TimeUnit unit, final int multiplier) {
		return new TimeSpan(unit, multiplier);
	}

	/**
	 * now minus this span, computed in the calendar (so months and years follow the calendar).
	 */
	public long getStartTime(final long now, final Calendar calendar) {
		calendar.setTimeInMillis(now);
		calendar.add(unit.getCalendarField(), -multiplier);
		return calendar.getTimeInMillis();
	}
}
