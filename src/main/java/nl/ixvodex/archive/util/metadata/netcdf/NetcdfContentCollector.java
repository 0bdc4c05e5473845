/*
 * Receives netcdf file content either as its raw pieces (attributes, url, area, type, arrays with
 * their headers, times, threshold crossings, export folder and source id) or as a NetcdfContent
 * already built.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public interface NetcdfContentCollector {
	void addNetcdfContent(Set<Box<String, String>> attributes, String url, String area, ArchiveTimeSeriesType type, TimeSeriesArrays timeSeriesArrays, TimeSeriesHeader[][] timeSeriesHeaders, long creationTime,
						  long externalForecastTime,
						  ArrayList<ThresholdCrossings> thresholdsCrossings, File exportFolder, String sourceId);

	void addNetcdfContent(NetcdfContent netcdfContent);
}
