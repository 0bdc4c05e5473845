/*
 * Static helpers of the archive: files and folders, metadata, event transfers and harvest helpers.
 */
package nl.ixvodex.archive.util;

import java.io.File;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.ixvodex.fews.castor.archive.PropertyComplexType;
import nl.ixvodex.fews.castor.archive.SharedGeneralSettingsGroup;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;

public final class ArchiveUtil {

	private static final String DATE_TIME_PATTERN = "yyyyMMddHHmmss";

	private ArchiveUtil() {}

	/**
	 * Path of the file relative to the root folder, without a leading separator; null when the file is not below the root.
	 */
	public static File getRelativeFile(File file, File root) {
		Path rootPath = root.getAbsoluteFile().toPath().normalize();
		Path filePath = file.getAbsoluteFile().toPath().normalize();
		return filePath.startsWith(rootPath) ? rootPath.relativize(filePath).toFile() : null;
	}

	/** Pattern of the date time in the names of state files. */
	public static String getDateTimePattern() {
		return DATE_TIME_PATTERN;
	}

	/**
	 * @return the GMT time of a text in the pattern {@link #getDateTimePattern()}, Long.MIN_VALUE when it does not parse
	 */
	public static long parseDateTimeFromString(String dateTime) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(TimeZoneUtils.GMT);
		format.setLenient(false);
		try {
			return format.parse(dateTime).getTime();
		} catch (ParseException e) {
			return Long.MIN_VALUE;
		}
	}

	/** @return the data-set name of the (optional) group, or null */
	public static String getDataSetName(SharedGeneralSettingsGroup group) {
		return group == null ? null : group.getDataSetName();
	}

	/** @return the name/value pairs of the (optional) group; empty when there is none */
	public static Properties getProperties(SharedGeneralSettingsGroup group) {
		Properties properties = new Properties();
		if (group == null) return properties;
		for (PropertyComplexType property : group.getProperty()) {
			properties.put(property.getKey(), property.getValue());
		}
		return properties;
	}

	/** Inverse of {@link #getDataSetName} and {@link #getProperties}; properties may be null. */
	public static SharedGeneralSettingsGroup createSharedGeneralSettingsGroup(Properties properties, String dataSetName) {
		SharedGeneralSettingsGroup group = new SharedGeneralSettingsGroup();
		group.setDataSetName(dataSetName);
		if (properties == null) return group;
		properties.forEach((key, value) -> {
			PropertyComplexType property = new PropertyComplexType();
			property.setKey(key);
			property.setValue(value);
			group.addProperty(property);
		});
		return group;
	}
}
