/*
 * Typed array factory for a class; Clasz.AutoValue also creates the builder of a checked-in
 * AutoValue class.
 */
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;

/**
 * Wraps a Class so that arrays of exactly that component type can be made without casts at the
 * caller; the empty array is created once per instance and shared.
 */
public class Clasz<T>
{
	public static final Clasz<String> strings = get(String.class);
	public static final Chars chars = new Chars();

	private final Class<T> type;
	private final T[] emptyArray;

	private Clasz(final Class<T> type) {
		this.type = type;
		// Must run after type is set, since newArray reads it; every call of emptyArray returns
		// this same zero-length array.
		this.emptyArray = newArray(0);
	}

	public static <T> Clasz<T> get(final Class<T> type) {
		return new Clasz<>(type);
	}

	public static <T, B> AutoValue<T, B> get(final Class<T> type, final Class<B> builderType) {
		return new AutoValue<>(type, builderType);
	}

	public T[] emptyArray() {
		return emptyArray;
	}

	/**
	 * The target array is sized to the collection, so toArray fills it instead of allocating
	 * another one.
	 */
	public T[] newArrayFrom(final Collection<? extends T> collection) {
		return collection.toArray(newArray(collection.size()));
	}

	@SuppressWarnings("unchecked")
	private T[] newArray(final int length) {
		// The cast is unchecked but holds at runtime, because Array.newInstance creates an array
		// whose component type is exactly type.
		return (T[]) Array.newInstance(type, length);
	}

	public static final class AutoValue<T, B> extends Clasz<T>
	{
		/**
		 * Kept here as well because the field in Clasz is private and newBuilder needs the class.
		 */
		private final Class<T> type;
		private final Class<B> builderType;

		private AutoValue(final Class<T> type, final Class<B> builderType) {
			super(type);
			this.type = type;
			this.builderType = builderType;
		}

		/**
		 * New instance of the generated AutoValue_<Name>.Builder (Outer.Inner gives AutoValue_Outer_Inner).
		 */
		public B newBuilder() {
			final String packageName = type.getPackageName();
			// Example: type com.x.Outer$Inner in package com.x gives the simple name Outer_Inner
			// and the builder name com.x.AutoValue_Outer_Inner$Builder. In the default package the
			// prefix is left off.
			final String simpleName = type.getName().substring(packageName.isEmpty() ? 0 : packageName.length() + 1).replace('$', '_');
			final String builderName = (packageName.isEmpty() ? "" : packageName + ".") + "AutoValue_" + simpleName + "$Builder";
			try {
				// The builder is loaded and initialized through the type's own class loader. Its
				// no-argument constructor is made accessible so that a non-public one can still be
				// called.
				final Constructor<?> constructor = Class.forName(builderName, true, type.getClassLoader()).getDeclaredConstructor();
				constructor.setAccessible(true);
				// A builder of another type fails the cast with an unwrapped ClassCastException.
				// Reflective failures become IllegalStateException naming the builder class.
				return builderType.cast(constructor.newInstance());
			} catch(final ReflectiveOperationException e) {
				throw new IllegalStateException("Can not create builder " + builderName, e);
			}
		}
	}

	public static final class Chars
	{
		private static final char[] EMPTY = new char[0];

		private Chars() { }

		public char[] emptyArray() {
			return EMPTY;
		}

		/**
		 * Returns the array itself when it holds at least capacity chars, else a larger copy.
		 */
		public char[] ensureCapacity(final char[] array, final int capacity) {
			if(array.length >= capacity) return array;
			// Grows to at least double the size to limit repeated copies: length 10 with capacity
			// 12 gives 20, with capacity 50 gives 50, and an empty array with capacity 3 gives 3.
			return Arrays.copyOf(array, Math.max(capacity, array.length * 2));
		}
	}
}
