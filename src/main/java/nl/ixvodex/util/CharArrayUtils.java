/*
 * Helpers for char arrays.
 */
package nl.ixvodex.util;

public final class CharArrayUtils
{
	private CharArrayUtils() { }

	/**
	 * Delegates to System.arraycopy, so overlapping ranges within one array copy correctly and bad
	 * bounds throw IndexOutOfBoundsException.
	 */
	public static void arraycopy(final char[] src, final int srcPos, final char[] dest, final int destPos, final int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}
}
