/*
 * Identification of a time series.
 */
package nl.ixvodex.util.timeseries;

public interface TimeSeriesHeader
{
	String getLocationId();

	String getParameterId();

	String getEnsembleId();

	String getEnsembleMemberId();

	/**
	 * The ensemble member is available both by id and by index.
	 */
	int getEnsembleMemberIndex();

	int getDomainParameterCount();

	String getDomainParameterId(int index);
}
