/*
 * Helpers for object arrays.
 */
package nl.ixvodex.util;

import java.util.Objects;

public final class ObjectArrayUtils
{
	private ObjectArrayUtils() { }

	/**
	 * A linear scan with Objects.equals, so a null value matches a null element and an empty array
	 * gives false.
	 */
	public static <T> boolean contains(final T[] array, final T value) {
		for(final T element : array) {
			if(Objects.equals(element, value)) return true;
		}
		return false;
	}
}
