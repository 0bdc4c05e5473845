/*
 * Holds constants and builders shared by the metadata tests: a fixed time T with an hour step, a
 * read helper that takes the schema name from the file, an event type covering one data type, and
 * a minimal time series that serves as array list, array and header at once.
 */
package nl.ixvodex.archive.util.metadata;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/** Shared values of the metadata tests. */
public final class TestData {
	/** 2020-09-13 12:26:40 GMT, whole seconds. */
	public static final long T = 1_600_000_000_000L;
	/**
	 * One hour in milliseconds; tests build periods as T plus or minus multiples of it.
	 */
	public static final long HOUR = 3_600_000L;

	/**
	 * No instances; every member is static or nested.
	 */
	private TestData() {}

	/** Reads a file the way the data-management rules do: schema name from the file, then ArchiveMetaDataReader. */
	public static MetaData read(File metaDataFile) throws IOException {
		return ArchiveMetaDataReader.readMetaData(metaDataFile, ArchiveMetadataUtil.getSchemaName(metaDataFile));
	}

	public static ArchiveEventType eventType(ArchiveEventType.ArchiveDataType dataType) {
		// The data type's name serves as both id and name; the type then holds only that one data
		// type, so containsDataSetOfEvent tests one type at a time.
		ArchiveEventType type = new ArchiveEventType(dataType.name(), dataType.name(), true);
		type.add(dataType);
		return type;
	}

	/** One scalar series of one location and parameter, also its own array list and header. */
	public static final class Series implements TimeSeriesArrays, TimeSeriesArray, TimeSeriesHeader {
		private final long startTime, endTime;
		/**
		 * A one-by-one array holding this object, passed to the writers' addNetcdfContent next to
		 * the series itself.
		 */
		public final TimeSeriesHeader[][] headers = {{this}};

		public Series(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * size is 1 and get returns this for any index, so the object is its own only array.
		 */
		public int size() { return 1; }
		public TimeSeriesArray get(int index) { return this; }
		public Period getPeriod() { return new Period(startTime, endTime); }
		public long getStartTime() { return startTime; }
		public long getEndTime() { return endTime; }
		public boolean isCoverage() { return false; }
		/**
		 * Fixed location loc1 and parameter H; tests ask getLocations for H and expect loc1.
		 */
		public String getLocationId() { return "loc1"; }
		public String getParameterId() { return "H"; }
		/**
		 * No ensemble and no domain parameters, together with isCoverage false, describe a single
		 * scalar series.
		 */
		public String getEnsembleId() { return null; }
		public String getEnsembleMemberId() { return null; }
		public int getEnsembleMemberIndex() { return 0; }
		public int getDomainParameterCount() { return 0; }
		public String getDomainParameterId(int index) { return null; }
	}
}
