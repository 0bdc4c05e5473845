/*
 * Gathers the ThresholdCrossings of a netcdf file, answers whether any of them crossed a given
 * threshold, and writes them all into one statistics complex type.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdsCrossingsComplexType;

public class TimeSeriesStatistics {
	private List<ThresholdCrossings> allCrossings = new ArrayList<>();

	public boolean isThresholdCrossed(String thresholdId) {
		for (final ThresholdCrossings allCrossing : allCrossings) {
			if (allCrossing.isThresholdCrossed(thresholdId))
				return true;
		}
		return false;
	}

	public void add(ThresholdCrossings crossings) {
		allCrossings.add(crossings);
	}

	public void add(List<ThresholdCrossings> crossings) {
		this.allCrossings.addAll(crossings);
	}

	/**
	 * Returns the live list, so callers see and can change the stored crossings.
	 */
	public List<ThresholdCrossings> getThresholdCrossings() {
		return allCrossings;
	}

	/**
	 * One entry per crossings object, in list order; with none the array is empty but is still
	 * set.
	 */
	public StatisticsComplexType createComplexType() {
		final StatisticsComplexType complexType = new StatisticsComplexType();
		final ThresholdsCrossingsComplexType[] complexTypes = new ThresholdsCrossingsComplexType[allCrossings.size()];
		for (int i = 0; i < allCrossings.size(); i++)
			complexTypes[i] = allCrossings.get(i).getComplexType();
		complexType.setThresholdCrossings(complexTypes);
		return complexType;
	}
}
