/*
 * Ordered name/value pairs.
 */
package nl.ixvodex.util;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, String>
{
}
