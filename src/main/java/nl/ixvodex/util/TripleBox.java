/*
 * Immutable triple of three values, with value equality.
 */
package nl.ixvodex.util;

import java.util.Objects;

/**
 * Holds three values of independent types; equals and hashCode both use all three, so equal
 * triples can serve as map or set keys.
 */
public final class TripleBox<A, B, C>
{
	private final A value0;
	private final B value1;
	private final C value2;

	public TripleBox(final A value0, final B value1, final C value2) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}

	public C getValue2() {
		return value2;
	}

	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		// instanceof ignores type arguments, so triples with equal values compare equal whatever
		// their generic types; null gives false.
		if(!(o instanceof TripleBox)) return false;
		final TripleBox<?, ?, ?> other = (TripleBox<?, ?, ?>) o;
		return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null values, matching the null-safe equals.
		return Objects.hash(value0, value1, value2);
	}
}
