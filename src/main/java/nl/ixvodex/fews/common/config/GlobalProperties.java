/*
 * Properties shared by the whole application.
 */
package nl.ixvodex.fews.common.config;

public final class GlobalProperties
{
	private GlobalProperties() { }

	/**
	 * Always null: no global properties are defined in this application.
	 */
	public static String get(final String name) {
		return null;
	}
}
