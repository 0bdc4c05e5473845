/*
 * Holds one value per thread.
 */
package nl.ixvodex.util;

public final class ThreadLocalCache<T>
{
	private final ThreadLocal<T> value = new ThreadLocal<>();

	public T get() {
		return value.get();
	}

	/**
	 * The second argument is not used.
	 */
	public void set(final T value, final long unused) {
		this.value.set(value);
	}
}
