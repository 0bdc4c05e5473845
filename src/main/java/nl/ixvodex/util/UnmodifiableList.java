/*
 * Read-only indexed list.
 */
package nl.ixvodex.util;

public interface UnmodifiableList<T>
{
	int size();

	T get(int index);

	boolean contains(T element);
}
