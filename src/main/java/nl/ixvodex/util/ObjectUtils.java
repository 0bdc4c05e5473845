/*
 * Helpers for objects.
 */
package nl.ixvodex.util;

public final class ObjectUtils
{
	private ObjectUtils() { }

	/**
	 * Returns the argument itself; marks places where a mutable object is shared without a copy.
	 */
	public static <T> T unsafe(final T object) {
		return object;
	}

	public static int requirePositive(final int value, final String message) {
		if(value <= 0) throw new IllegalArgumentException(message);
		return value;
	}
}
