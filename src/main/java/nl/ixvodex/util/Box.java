/*
 * Immutable pair of two values, with value equality.
 */
package nl.ixvodex.util;

import java.util.Objects;

public final class Box<A, B>
{
	private final A object0;
	private final B object1;

	public Box(final A object0, final B object1) {
		this.object0 = object0;
		this.object1 = object1;
	}

	public A getObject0() {
		return object0;
	}

	public B getObject1() {
		return object1;
	}

	/**
	 * Equal when both parts are equal, nulls included. Type arguments are erased, so
	 * Box<String,String>("a","b") equals Box<Object,Object>("a","b").
	 */
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Box)) return false;
		final Box<?, ?> other = (Box<?, ?>) o;
		return Objects.equals(object0, other.object0) && Objects.equals(object1, other.object1);
	}

	/**
	 * Uses the same two fields as equals, keeping boxes consistent as map keys.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(object0, object1);
	}
}
