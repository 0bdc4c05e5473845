/*
 * Helpers for collections.
 */
package nl.ixvodex.util;

import java.util.Collection;

public final class CollectionUtils
{
	private CollectionUtils() { }

	/**
	 * Adds in array order; what happens to duplicates or nulls depends on the collection's add.
	 */
	public static <T> void addAll(final Collection<T> collection, final T[] array) {
		for(final T element : array) collection.add(element);
	}
}
