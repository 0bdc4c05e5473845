/*
 * Helpers for string arrays.
 */
package nl.ixvodex.util;

import java.util.Objects;

public final class StringArrayUtils
{
	private StringArrayUtils() { }

	/**
	 * Index of the first element equal to value (null-safe), or -1.
	 */
	public static int indexOf(final String[] array, final String value) {
		for(int i = 0; i < array.length; i++) {
			if(Objects.equals(array[i], value)) return i;
		}
		return -1;
	}
}
