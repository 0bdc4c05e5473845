/*
 * Helpers for exceptions.
 */
package nl.ixvodex.util;

public final class ExceptionUtils
{
	private ExceptionUtils() { }

	/**
	 * Never returns null: new IllegalStateException() with no message gives
	 * java.lang.IllegalStateException.
	 */
	public static String getMessage(final Throwable t) {
		final String message = t.getMessage();
		return message != null ? message : t.getClass().getName();
	}
}
