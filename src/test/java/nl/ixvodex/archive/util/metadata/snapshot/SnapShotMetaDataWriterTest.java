/*
 * Writes snapshot metadata for area north and reads it back through TestData.read, checking area,
 * snapshot file, creation time, time window and event type.
 */
package nl.ixvodex.archive.util.metadata.snapshot;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapShotMetaDataWriterTest {

    @Test
    void writtenSnapShotReadsBack(@TempDir File dir) throws Exception {
        File metaDataFile = new File(dir, "metaData.xml");
        // Creation time is T+250 ms but T is expected back, so the 250 ms are lost on the round
        // trip, and the windows below are placed around T.
        new SnapShotMetaDataWriter("north", T + 250, new File(dir, "snapshot.zip"), "set", new Properties()).write(metaDataFile);

        SnapShotMetaData read = (SnapShotMetaData) TestData.read(metaDataFile);
        assertEquals("north", read.getAreaId());
        assertEquals(new File(dir, "snapshot.zip"), read.getSnapShotFile());
        assertEquals(T, read.getDataSetCreationTime());
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        assertFalse(read.isPartOf("north", new Period(T + HOUR, T + 2 * HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.SNAPSHOT)));
    }
}
