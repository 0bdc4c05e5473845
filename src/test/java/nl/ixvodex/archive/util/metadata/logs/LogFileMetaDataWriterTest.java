/*
 * Builds one log-file metadata record, writes it with LogFileMetaDataWriter and reads it back,
 * checking every field and how matching by area and period uses the logged period.
 */
package nl.ixvodex.archive.util.metadata.logs;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.util.Period;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileMetaDataWriterTest {

    @Test
    void writtenLogFileMetaDataReadsBack(@TempDir File dir) throws Exception {
        File metaDataFile = new File(dir, "metaData.xml");
        // By the assertions below, the last three times are start T minus 5 hours, end T plus 5
        // hours and creation T plus 6 hours.
        LogFileMetaDataWriter.write(new LogFileMetaData("north", Set.of("E1", "E2"), Level.WARN, metaDataFile,
                new File(dir, "log.txt"), T - 5 * HOUR, T + 5 * HOUR, T + 6 * HOUR), metaDataFile);

        LogFileMetaData read = (LogFileMetaData) TestData.read(metaDataFile);
        assertEquals("north", read.getAreaId());
        assertEquals(Set.of("E1", "E2"), read.getEventCodes());
        assertEquals(Level.WARN, read.getLevel());
        assertEquals(new File(dir, "log.txt"), read.getLogFile());
        assertEquals(T - 5 * HOUR, read.getStartTime());
        assertEquals(T + 5 * HOUR, read.getEndTime());
        assertEquals(T + 6 * HOUR, read.getDataSetCreationTime());
        // an event period inside the logged period
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        // This period starts after the logged end at T plus 5 hours, so it misses even though it
        // contains the creation time.
        assertFalse(read.isPartOf("north", new Period(T + 6 * HOUR, T + 7 * HOUR)));
        assertFalse(read.isPartOf("south", new Period(T - HOUR, T + HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.LOGFILES)));
    }
}
