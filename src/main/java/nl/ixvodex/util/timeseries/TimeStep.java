/*
 * Step between the times of a time series.
 */
package nl.ixvodex.util.timeseries;

public interface TimeStep
{
	/**
	 * The time itself when it is on a step, else the step time before it.
	 */
	long previousTime(long time);

	/**
	 * The time itself when it is on a step, else the step time after it.
	 */
	long nextTime(long time);
}
