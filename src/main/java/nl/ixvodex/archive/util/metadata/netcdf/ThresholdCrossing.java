/*
 * Holds one threshold id with its value and copies both into a ThresholdCrossingComplexType for
 * the archive.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import nl.ixvodex.fews.castor.archive.ThresholdCrossingComplexType;

public class ThresholdCrossing {
	private final String thresholdId;
	/**
	 * Read only by createComplexType; no getter exposes it.
	 */
	private final float thresholdValue;

	public String getThresholdId() {
		return thresholdId;
	}

	public ThresholdCrossing(String thresholdId, float thresholdValue) {
		this.thresholdId = thresholdId;
		this.thresholdValue = thresholdValue;
	}

	public ThresholdCrossingComplexType createComplexType() {
		final ThresholdCrossingComplexType complexType = new ThresholdCrossingComplexType();
		complexType.setThresholdId(thresholdId);
		complexType.setValue(thresholdValue);
		return complexType;
	}
}
