/*
 * SimpleDateFormat created with a time zone and locale in one call.
 */
package nl.ixvodex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class FastDateFormat extends SimpleDateFormat
{
	private FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		super(pattern, locale);
		setTimeZone(timeZone);
	}

	/**
	 * The fourth argument is not used.
	 */
	public static FastDateFormat getInstance(final String pattern, final TimeZone timeZone, final Locale locale, final Object unused) {
		return new FastDateFormat(pattern, timeZone, locale);
	}
}
