/*
 * Describes one archived netcdf file: its url, area, period, creation and external forecast times,
 * value and time series type, threshold statistics and a list of Header groups. One constructor
 * takes these values directly and leaves the groups to addHeader. The other derives them from time
 * series arrays and their headers, merging each header into the first Header that isSuitable
 * accepts. The query methods read the groups and statistics, and the four create methods turn the
 * same state into the archive complex type for simulated, observed, simulated historical or
 * external forecast files.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.AttributeComplexType;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.SimulatedHistoricalNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.SimulationNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class NetcdfContent {
	private final String url;
	private final long externalForecastTime;
	private final String sourceId;
	private final ValueType valueType;
	private final ArchiveTimeSeriesType timeSeriesType;
	private final String area;

	/**
	 * Each caller below sets the time in milliseconds before reading any field, so the
	 * constructor's date never reaches the output; the GMT zone makes the date and time fields
	 * GMT-based.
	 */
	private static Calendar getCalendar() {
		final Calendar calendar = new GregorianCalendar(0, 0, 0);
		calendar.setTimeZone(TimeZoneUtils.GMT);
		return calendar;
	}

	/**
	 * Groups in insertion order; the create methods emit them in this order.
	 */
	private final ArrayList<Header> contents = new ArrayList<>();
	private final long creationTime;
	private final Period period;
	/**
	 * The first constructor replaces this instance with its argument; the second keeps it and
	 * appends the threshold crossings to it.
	 */
	private TimeSeriesStatistics timeSeriesStatistics = new TimeSeriesStatistics();
	/**
	 * Matches a single backslash character, used to turn url separators into slashes.
	 */
	private static final Pattern BACKSLASH = Pattern.compile("\\\\");
	private File exportFolder = null;
	/**
	 * Id and name pairs, written out only by createSimulatedComplexType.
	 */
	private final Set<Box<String, String>> matchingAttributes;

	public void addAttributes(Set<Box<String, String>> attributes) {
		matchingAttributes.addAll(attributes);
	}

	public Set<Box<String, String>> getMatchingAttributes() {
		// Read-only view; pairs added later through addAttributes show through it.
		return Collections.unmodifiableSet(matchingAttributes);
	}

	public long getExternalForecastTime() {
		return externalForecastTime;
	}

	public String getTitle() {
		return timeSeriesType + " - " + url;
	}

	/**
	 * Sum of Header.size over all groups; 0 when there are none.
	 */
	public int size() {
		int size = 0;
		for (final Header content : contents) {
			size += content.size();
		}
		return size;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public ArchiveTimeSeriesType getTimeSeriesType() {
		return timeSeriesType;
	}

	public Period getPeriod() {
		return period;
	}

	/**
	 * Backslashes become slashes only on Linux, so a\b.nc becomes a/b.nc there; the create methods
	 * write the unconverted url field.
	 */
	public String getUrl() {
		if (SystemUtils.IS_LINUX)
			return BACKSLASH.matcher(url).replaceAll("/");
		return url;
	}

	public TimeSeriesStatistics getTimeSeriesStatistics() {
		return timeSeriesStatistics;
	}

	/**
	 * Unions the locations of every group whose parameter id equals any of the given ids; an empty
	 * array gives an empty set.
	 */
	public Set<String> getLocations(String[] parameterIds) {
		final Set<String> locations = new HashSet<>();
		for (final Header content : contents) {
			for (final String parameterId : parameterIds) {
				if (TextUtils.equals(parameterId, content.getParameterId())) {
					locations.addAll(content.getLocationIds());
				}
			}
		}
		return locations;
	}

	public boolean isThresholdCrossed(String thresholdId) {
		return timeSeriesStatistics.isThresholdCrossed(thresholdId);
	}

	public Set<String> getParameters() {
		final Set<String> parameters = new HashSet<>();
		for (final Header content : contents) {
			parameters.add(content.getParameterId());
		}
		return parameters;
	}

	/**
	 * True as soon as one group has at least one domain parameter id.
	 */
	public boolean hasDomainParameters() {
		for (final Header content : contents) {
			if (content.getDomainParameterCount() > 0)
				return true;
		}
		return false;
	}

	/**
	 * The area must match, and the argument's isAnyTimeCommon must accept this file's period.
	 */
	public boolean isPartOf(String areaId, Period period) {
		return TextUtils.equals(areaId, area) && period.isAnyTimeCommon(this.period);
	}

	public String getAreaId() {
		return area;
	}

	public String getSourceId() {
		return sourceId;
	}

	public File getExportFolder() {
		return exportFolder;
	}

	/**
	 * Builds the file from known values. Groups must be added afterwards with addHeader, and no
	 * export folder is set.
	 */
	public NetcdfContent(String url, ValueType valueType, ArchiveTimeSeriesType timeSeriesType, String area, long creationTime, long startTime, long endTime, long externalForecastTime,
						 TimeSeriesStatistics timeSeriesStatistics, String sourceId) {
		this.matchingAttributes = new HashSet<>();
		this.url = url;
		this.valueType = valueType;
		this.timeSeriesType = timeSeriesType;
		this.area = area;
		this.creationTime = creationTime;
		this.externalForecastTime = externalForecastTime;
		this.timeSeriesStatistics = timeSeriesStatistics;
		this.sourceId = sourceId;
		this.period = new Period(startTime, endTime);
	}

	public void addHeader(Header header) {
		contents.add(header);
	}

	/**
	 * Derives the value type and the groups from the arrays. timeSeriesArrays must hold at least
	 * one array, since the first one decides GRID or SCALAR. timeSeriesHeaders must have at least
	 * timeSeriesArrays.size() rows.
	 */
	public NetcdfContent(TimeSeriesArrays timeSeriesArrays, ArchiveTimeSeriesType type, long startTime, long endTime, String area, String url, TimeSeriesHeader[][] timeSeriesHeaders, long creationTime,
						 long externalForecastTime, ArrayList<ThresholdCrossings> thresholdsCrossings, File exportFolder, String sourceId) {
		this.creationTime = creationTime;
		this.externalForecastTime = externalForecastTime;
		this.url = url;
		this.sourceId = sourceId;
		this.period = new Period(startTime, endTime);
		this.area = area;
		this.valueType = timeSeriesArrays.get(0).isCoverage() ? ValueType.GRID : ValueType.SCALAR;
		this.timeSeriesType = type;
		this.matchingAttributes = new HashSet<>();
		this.exportFolder = exportFolder;

		for (int i = 0; i < timeSeriesArrays.size(); i++) {
			// Null or empty rows, and null headers within a row, are skipped and add nothing to
			// the groups.
			if (timeSeriesHeaders[i] == null || timeSeriesHeaders[i].length == 0)
				continue;

			for (final TimeSeriesHeader header : timeSeriesHeaders[i]) {
				if (header == null)
					continue;
				final String locationId = header.getLocationId();
				final String parameterId = header.getParameterId();
				final String ensembleId = header.getEnsembleId();

				// A member id exists only for a non-null ensemble other than "main"; without an
				// explicit member id the index is used as text, so index 3 gives "3".
				String ensembleMemberId = null;
				if (ensembleId != null && !TextUtils.equals(ensembleId, "main"))
					ensembleMemberId = header.getEnsembleMemberId() != null ? header.getEnsembleMemberId() : String.valueOf(header.getEnsembleMemberIndex());

				// A fresh list for each header, since a new Header keeps this list by reference.
				final ArrayList<String> domainParameterIds = new ArrayList<>();
				for (int j = 0; j < header.getDomainParameterCount(); j++)
					domainParameterIds.add(header.getDomainParameterId(j));
				addToContent(parameterId, domainParameterIds, locationId, header.getEnsembleId(), ensembleMemberId);
			}
		}
		// Crossings are appended after all headers are grouped; they play no part in grouping.
		timeSeriesStatistics.add(thresholdsCrossings);
	}

	/**
	 * Merges into the first suitable group or appends a new one. Example: two headers with
	 * parameter H, no domain parameters and no ensemble, at locations A and B, end as one group
	 * holding A and B.
	 */
	private void addToContent(String parameterId, ArrayList<String> domainParameterIds, String locationId, String ensembleId, String ensembleMemberId) {
		final Header header = getHeader(contents, parameterId, domainParameterIds, ensembleId);
		if (header == null) {
			contents.add(new Header(parameterId, locationId, ensembleId, ensembleMemberId, domainParameterIds));
		} else
			header.add(locationId, ensembleId, ensembleMemberId);
	}

	/**
	 * Linear search in list order, so when several groups fit the earliest wins; null when none
	 * fits.
	 */
	private static Header getHeader(ArrayList<Header> contents, String parameterId, ArrayList<String> domainParameterIds, String ensembleId) {
		for (final Header content : contents) {
			if (content.isSuitable(parameterId, domainParameterIds, ensembleId))
				return content;
		}
		return null;

	}

	/**
	 * Writes the creation time rounded to whole seconds, the start and end times as given, the raw
	 * url, every group, the statistics and the matching attributes as netcdf storage attributes.
	 */
	public SimulationNetcdfComplexType createSimulatedComplexType() {
		final SimulationNetcdfComplexType complexType = new SimulationNetcdfComplexType();
		complexType.setValueType(valueType);
		complexType.setSourceId(sourceId);
		final Calendar calendar = getCalendar();
		// The three date-time objects share one calendar; each setTimeInMillis replaces the
		// previous time before its fields are read.
		DateTimeComplexType dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setCreationTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getStartTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setStartTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getEndTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setEndTime(dateTime);
		complexType.setRelativeFilePath(url);
		for (int i = 0; i < contents.size(); i++) {
			complexType.addHeader(contents.get(i).createComplexType());
		}
		complexType.setStatistics(timeSeriesStatistics.createComplexType());
		// Each pair supplies the id from its first object and the name from its second.
		matchingAttributes.forEach(m -> {
			final AttributeComplexType attributeComplexType = new AttributeComplexType();
			attributeComplexType.setId(m.getObject0());
			attributeComplexType.setName(m.getObject1());
			complexType.addNetcdfStorageAttribute(attributeComplexType);
		});
		return complexType;
	}

	/**
	 * Like the simulated form, but adds the area and time series type and leaves out the matching
	 * attributes.
	 */
	public ObservedNetcdfComplexType createObservedComplexType() {

		final ObservedNetcdfComplexType complexType = new ObservedNetcdfComplexType();
		complexType.setValueType(valueType);
		complexType.setAreaId(area);
		complexType.setSourceId(sourceId);
		complexType.setTimeSeriesType(timeSeriesType);
		final Calendar calendar = getCalendar();
		DateTimeComplexType dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setCreationTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getStartTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setStartTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getEndTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setEndTime(dateTime);
		complexType.setRelativeFilePath(url);
		for (int i = 0; i < contents.size(); i++) {
			complexType.addHeader(contents.get(i).createComplexType());
		}
		complexType.setStatistics(timeSeriesStatistics.createComplexType());
		return complexType;
	}

	/**
	 * Carries no creation time and no statistics; start and end are not rounded, and the source id
	 * is set only when it is not null.
	 */
	public SimulatedHistoricalNetcdfComplexType createSimulatedHistoricalComplexType() {
		final SimulatedHistoricalNetcdfComplexType complexType = new SimulatedHistoricalNetcdfComplexType();
		complexType.setValueType(valueType);
		final Calendar calendar = getCalendar();
		DateTimeComplexType dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getStartTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setStartTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getEndTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setEndTime(dateTime);

		complexType.setAreaId(area);
		if (sourceId != null)
			complexType.setSourceId(sourceId);
		complexType.setRelativeFilePath(url);

		for (int i = 0; i < contents.size(); i++)
			complexType.addHeader(contents.get(i).createComplexType());
		return complexType;
	}

	/**
	 * Adds the external forecast time, rounded to whole seconds like the creation time, to the
	 * fields of the observed form.
	 */
	public ExternalForecastNetcdfComplexType createExternalForecastComplexType() {
		final ExternalForecastNetcdfComplexType complexType = new ExternalForecastNetcdfComplexType();
		complexType.setValueType(valueType);
		complexType.setAreaId(area);
		complexType.setSourceId(sourceId);
		complexType.setTimeSeriesType(timeSeriesType);
		final Calendar calendar = getCalendar();
		DateTimeComplexType dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setCreationTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(externalForecastTime));
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setExternalForecastTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getStartTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setStartTime(dateTime);
		dateTime = new DateTimeComplexType();
		calendar.setTimeInMillis(period.getEndTime());
		dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
		dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
		complexType.setEndTime(dateTime);
		complexType.setRelativeFilePath(url);
		for (int i = 0; i < contents.size(); i++) {
			complexType.addHeader(contents.get(i).createComplexType());
		}
		complexType.setStatistics(timeSeriesStatistics.createComplexType());
		return complexType;
	}
}
