/*
 * Calendar time units, looked up by the lower-case unit names used in the XML configuration.
 */
package nl.ixvodex.util;

import java.util.Calendar;

public enum TimeUnit
{
	SECOND("second", 1000L, Calendar.SECOND),
	MINUTE("minute", 60L * 1000L, Calendar.MINUTE),
	HOUR("hour", 60L * 60L * 1000L, Calendar.HOUR_OF_DAY),
	DAY("day", 24L * 60L * 60L * 1000L, Calendar.DAY_OF_MONTH),
	WEEK("week", 7L * 24L * 60L * 60L * 1000L, Calendar.WEEK_OF_YEAR),
	/** Nominal 30 days in getMillis. */
	MONTH("month", 30L * 24L * 60L * 60L * 1000L, Calendar.MONTH),
	/** Nominal 365 days in getMillis. */
	YEAR("year", 365L * 24L * 60L * 60L * 1000L, Calendar.YEAR);

	public static final int SECOND_MILLIS = 1000;

	private final String key;
	private final long millis;
	private final int calendarField;

	TimeUnit(final String key, final long millis, final int calendarField) {
		this.key = key;
		this.millis = millis;
		this.calendarField = calendarField;
	}

	/**
	 * Unit for the given name, or null when unknown.
	 */
	public static TimeUnit get(final String key) {
		for(final TimeUnit unit : values()) {
			if(unit.key.equals(key)) return unit;
		}
		return null;
	}

	public long getMillis() {
		return millis;
	}

	int getCalendarField() {
		return calendarField;
	}
}
