/*
 * Exposes the set of source ids an implementer refers to.
 */
package nl.ixvodex.archive.util.metadata;

import java.util.Set;

public interface SourceIdProvider {

  public Set<String> getSourceIds();
}
