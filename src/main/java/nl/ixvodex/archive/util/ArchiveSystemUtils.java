/*
 * Holds one process-wide archive access token in a static field; it is null until set, and each
 * set replaces it.
 */
package nl.ixvodex.archive.util;

public final class ArchiveSystemUtils {
	private ArchiveSystemUtils() {}

	private static String archiveAccessToken = null;

	public static void setArchiveAccessToken(final String archiveAccessToken) {
		ArchiveSystemUtils.archiveAccessToken = archiveAccessToken;
	}

	public static String getArchiveAccessToken() {
		return archiveAccessToken;
	}

}
