/*
 * Values of one time series.
 */
package nl.ixvodex.util.timeseries;

public interface TimeSeriesArray
{
	long getStartTime();

	long getEndTime();

	boolean isCoverage();
}
