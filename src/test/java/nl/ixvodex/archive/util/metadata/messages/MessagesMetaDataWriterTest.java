/*
 * Builds a messages data set with one forecaster-notes entry, writes it with
 * MessagesMetaDataWriter and reads it back, checking the entry's fields, the creation time,
 * matching by area and period, and the event data type.
 */
package nl.ixvodex.archive.util.metadata.messages;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.fews.castor.archive.types.ArchiveMessagesType;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesMetaDataWriterTest {

    @Test
    void writtenMessagesReadBack(@TempDir File dir) throws Exception {
        File metaDataFile = new File(dir, "metaData.xml");
        ArchiveMessagesType type = ArchiveMessagesType.FORECASTER_NOTES;
        MessagesMetaData written = new MessagesMetaData(metaDataFile);
        // The three times read back as creation T, start T minus 2 hours and end T minus 1 hour.
        written.addMessages(new ArchivedMessages("notes.xml", "north", T, T - 2 * HOUR, T - HOUR, type));
        MessagesMetaDataWriter.write(metaDataFile, written);

        MessagesMetaData read = (MessagesMetaData) TestData.read(metaDataFile);
        assertEquals(1, read.getMessagesCount());
        ArchivedMessages messages = read.getMessages(0);
        assertEquals("notes.xml", messages.getUrl());
        assertEquals("north", messages.getAreaId());
        assertEquals(T - 2 * HOUR, messages.getStartTime());
        assertEquals(T - HOUR, messages.getEndTime());
        assertEquals(type, messages.getMessagesType());
        assertEquals(T, read.getDataSetCreationTime());
        // The messages end at T minus 1 hour: a period starting there matches, one starting at T,
        // an hour after the end, does not.
        assertTrue(read.isPartOf("north", new Period(T - HOUR, T)));
        assertFalse(read.isPartOf("north", new Period(T, T + HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.FORECASTER_NOTES)));
    }
}
