/*
 * Time step of a fixed length, aligned to midnight (for DAY) in a time zone.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

public final class SimpleEquidistantTimeStep
{
	public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(24L * 60L * 60L * 1000L);

	private final long stepMillis;

	private SimpleEquidistantTimeStep(final long stepMillis) {
		this.stepMillis = stepMillis;
	}

	/**
	 * Step aligned in the given zone, using its raw offset (no daylight saving).
	 */
	public TimeStep forTimeZone(final TimeZone timeZone) {
		final long offset = timeZone.getRawOffset();
		return new TimeStep() {
			@Override
			public long previousTime(final long time) {
				return Math.floorDiv(time + offset, stepMillis) * stepMillis - offset;
			}

			@Override
			public long nextTime(final long time) {
				final long previous = previousTime(time);
				return previous == time ? time : previous + stepMillis;
			}
		};
	}
}
