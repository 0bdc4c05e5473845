/*
 * Exposes a single int size that implementers report.
 */
package nl.ixvodex.archive.util.metadata;

public interface TimeSeriesSizeProvider {

  int size();
}
