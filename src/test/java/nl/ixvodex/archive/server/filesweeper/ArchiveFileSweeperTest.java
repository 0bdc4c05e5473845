/*
 * Checks that sweeping a data folder renames each file ending in .new to its name without that
 * suffix, leaves other files alone, and does not touch the cache folder even though it lies inside
 * the data folder.
 */
package nl.ixvodex.archive.server.filesweeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveFileSweeperTest
{
    @Test
    void renamesNewFilesOutsideTheCacheFolder(@TempDir File data) throws Exception
    {
        File area = new File(data, "area/observed");
        // The cache is nested under data, so a sweep of data would reach it unless the sweeper
        // excludes the folder it is given.
        File cache = new File(data, "cache");
        assertTrue(area.mkdirs() && cache.mkdirs());
        Files.writeString(new File(area, "metaData.xml.new").toPath(), "new");
        Files.writeString(new File(area, "data.nc").toPath(), "old");
        Files.writeString(new File(cache, "cached.nc.new").toPath(), "cached");

        new ArchiveFileSweeper().sweepFiles(data, cache);

        // The renamed file keeps the content of the .new file it replaces.
        assertEquals("new", Files.readString(new File(area, "metaData.xml").toPath()));
        assertFalse(new File(area, "metaData.xml.new").exists());
        assertTrue(new File(area, "data.nc").exists());
        assertTrue(new File(cache, "cached.nc.new").exists());
    }
}
