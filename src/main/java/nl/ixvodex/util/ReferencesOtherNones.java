/*
 * Whether a NONE instance refers to NONE instances of other classes.
 */
package nl.ixvodex.util;

public enum ReferencesOtherNones
{
	NO
}
