/*
 * Set of geographic points with their bounding box.
 */
package nl.ixvodex.util.geodatum;

public interface GeoMultiPoint
{
	double getMinX();

	double getMinY();

	double getMaxX();

	double getMaxY();
}
