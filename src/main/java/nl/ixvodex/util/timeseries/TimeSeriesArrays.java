/*
 * Indexed collection of time series arrays.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Period;

public interface TimeSeriesArrays
{
	int size();

	TimeSeriesArray get(int index);

	Period getPeriod();
}
