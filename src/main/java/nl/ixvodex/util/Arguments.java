/*
 * Argument checks that can be chained: Arguments.require.notNull(a).notNull(b).
 */
package nl.ixvodex.util;

import java.util.function.Predicate;

/**
 * Each check throws IllegalArgumentException on failure and otherwise returns the same Require, so
 * chained checks run in order and stop at the first one that fails.
 */
public final class Arguments
{
	private Arguments() { }

	public static final Require require = new Require();

	public static final class Require
	{
		private Require() { }

		public Require notNull(final Object value) {
			if(value == null) throw new IllegalArgumentException("Argument is null");
			return this;
		}

		/**
		 * The predicate describes an invalid value: notNullAndNot(String::isEmpty, "") throws,
		 * while "a" passes. A null value fails before the predicate is run.
		 */
		public <T> Require notNullAndNot(final Predicate<T> predicate, final T value) {
			notNull(value);
			if(predicate.test(value)) throw new IllegalArgumentException("Argument is not valid: " + value);
			return this;
		}

		/**
		 * Rejects only the two long extremes, which Period.ANY_TIME uses as its bounds.
		 */
		public Require notEqualsMinMax(final long value) {
			if(value == Long.MIN_VALUE || value == Long.MAX_VALUE) throw new IllegalArgumentException("Argument is Long.MIN_VALUE or Long.MAX_VALUE");
			return this;
		}

		public Require isTrue(final boolean value) {
			if(!value) throw new IllegalArgumentException("Argument condition is false");
			return this;
		}

		/**
		 * A null value throws NullPointerException from isEmpty rather than
		 * IllegalArgumentException; chain notNull first to get the same exception type as the
		 * other checks.
		 */
		public Require notEmpty(final String value) {
			if(value.isEmpty()) throw new IllegalArgumentException("Argument is empty");
			return this;
		}
	}
}
