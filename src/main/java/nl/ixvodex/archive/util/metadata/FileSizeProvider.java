/*
 * Reports file sizes as a list of longs, one per data type.
 */
package nl.ixvodex.archive.util.metadata;

import java.util.List;

public interface FileSizeProvider {

  List<Long> getFileSizePerDataType();
}
