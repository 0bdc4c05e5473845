/*
 * Facts about the running system.
 */
package nl.ixvodex.util;

public final class SystemUtils
{
	private SystemUtils() { }

	/**
	 * Decided once when the class loads; a missing os.name property falls back to the empty
	 * string, which gives false.
	 */
	public static final boolean IS_LINUX = System.getProperty("os.name", "").toLowerCase().startsWith("linux");

	/**
	 * Returns null when the variable is not set.
	 */
	public static String getenv(final String name) {
		return System.getenv(name);
	}
}
