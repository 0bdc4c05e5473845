/*
 * Implemented by classes that have a NONE instance.
 */
package nl.ixvodex.util;

public interface None
{
	boolean isNone();
}
