/*
 * Collects the threshold crossings found for one series, identified by location, parameter,
 * ensemble and ensemble member, together with an optional start and end time. Crossings are
 * appended with addThresholdCrossing and the times with the setters. getComplexType then writes
 * the identifying header, the times and each crossing in insertion order.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsHeaderComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdsCrossingsComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class ThresholdCrossings {
	private final String locationId, parameterId, ensembleId, ensembleMember;

	private static Calendar getCalendar() {
		final Calendar calendar = new GregorianCalendar(0, 0, 0);
		calendar.setTimeZone(TimeZoneUtils.GMT);
		return calendar;
	}

	/**
	 * Long.MIN_VALUE marks a time that has not been set.
	 */
	private long startTime = Long.MIN_VALUE;
	private long endTime = Long.MIN_VALUE;
	private final ArrayList<ThresholdCrossing> crossings = new ArrayList<>();

	public ThresholdCrossings(String locationId, String parameterId, String ensembleId, String ensembleMember) {
		this.locationId = locationId;
		this.parameterId = parameterId;
		this.ensembleId = ensembleId;
		this.ensembleMember = ensembleMember;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Linear scan; true when any stored crossing has this threshold id.
	 */
	public boolean isThresholdCrossed(String thresholdId) {
		for (final ThresholdCrossing crossing : crossings) {
			if (TextUtils.equals(crossing.getThresholdId(), thresholdId))
				return true;
		}
		return false;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * True until the first crossing is added; the times do not count.
	 */
	public boolean isEmpty() {
		return crossings.isEmpty();
	}

	public void addThresholdCrossing(ThresholdCrossing thresholdCrossing) {
		crossings.add(thresholdCrossing);
	}

	public ThresholdsCrossingsComplexType getComplexType() {
		final ThresholdsCrossingsComplexType complexType = new ThresholdsCrossingsComplexType();
		final StatisticsHeaderComplexType statisticsHeaderComplexType = new StatisticsHeaderComplexType();
		statisticsHeaderComplexType.setLocationId(locationId);
		statisticsHeaderComplexType.setParameterId(parameterId);
		statisticsHeaderComplexType.setEnsembleId(ensembleId);
		statisticsHeaderComplexType.setEnsembleMemberId(ensembleMember);
		complexType.setHeader(statisticsHeaderComplexType);
		// Times are written only when both have been set, so setting just one omits both; each is
		// rounded to whole seconds.
		if (startTime != Long.MIN_VALUE && endTime != Long.MIN_VALUE) {
			final Calendar calendar = getCalendar();
			DateTimeComplexType dateTime = new DateTimeComplexType();
			calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(startTime));
			dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
			dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
			complexType.setStartTime(dateTime);
			dateTime = new DateTimeComplexType();
			calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(endTime));
			dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
			dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
			complexType.setEndTime(dateTime);
		}
		for (int i = 0; i < crossings.size(); i++)
			complexType.addThresholdCrossing(crossings.get(i).createComplexType());
		return complexType;
	}

	/**
	 * Ids in insertion order; a threshold crossed twice appears twice.
	 */
	public List<String> getThresholdCrossingIds() {
		final List<String> thresholdCrossingIds = new ArrayList<>();
		for (int i = 0; i < crossings.size(); i++)
			thresholdCrossingIds.add(crossings.get(i).getThresholdId());
		return thresholdCrossingIds;
	}
}
