/*
 * Commonly used time zones.
 */
package nl.ixvodex.util;

import java.util.TimeZone;

public final class TimeZoneUtils
{
	private TimeZoneUtils() { }

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
}
