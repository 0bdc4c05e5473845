/*
 * One-time Castor configuration.
 */
package nl.ixvodex.fews.common.config;

public final class CastorUtils
{
	private CastorUtils() { }

	/**
	 * Nothing to set up: marshalling goes through ContentHandlers, which need no Castor serializer.
	 */
	public static void initCastorConfig() {
	}
}
