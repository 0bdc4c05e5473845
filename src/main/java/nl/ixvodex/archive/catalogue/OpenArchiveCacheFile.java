/*
 * Declares a cache for archive metadata: one method reads time series and nested attribute records
 * back as a pair, and another stores both lists for a file.
 */
package nl.ixvodex.archive.catalogue;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;
import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.util.Box;

public interface OpenArchiveCacheFile {

    public Box<List<ArchiveTimeSeriesRecord>, List<NestedAttributeRecord>> tryToReadFromCacheFile(File cacheFile, File openArchiveFile);

    public void addToCache(File file, List<ArchiveTimeSeriesRecord> series, List<NestedAttributeRecord> attributeRecords);

}
