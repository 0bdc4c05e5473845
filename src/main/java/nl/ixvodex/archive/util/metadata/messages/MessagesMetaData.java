/*
 * Groups the archived message sets described by one metadata file and answers the MetaData queries
 * over all of them. Entries are added one at a time through addMessages, which requires all
 * entries to share one message type. The aggregate queries scan the list: creation time is the
 * maximum, the period runs from the earliest start to the latest end, and area ids are collected
 * in first-seen order. createComplexType converts the list for MessagesMetaDataWriter, and
 * MessagesMetaDataReader fills an instance through addMessages.
 */
package nl.ixvodex.archive.util.metadata.messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.fews.castor.archive.MessagesMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveMessagesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

public class MessagesMetaData
    implements MetaData {

  private final File metaDataFile;
  private final ArrayList<ArchivedMessages> archivedMessagesArrayList = new ArrayList<>();
  /**
   * Takes the type of the first added entry; every later entry is compared against it.
   */
  private ArchiveMessagesType messageType = null;

  public MessagesMetaData(File metaDataFile) {
    this.metaDataFile = metaDataFile;
  }

  public boolean isEmpty() {
    return archivedMessagesArrayList.isEmpty();
  }

  @Override
  public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
    // Depends only on the event type, not on the entries held.
    return eventType.hasForecasterNotes();
  }

  @Override
  public long getDataSetCreationTime() {

    // Returns Long.MIN_VALUE when the list is empty; otherwise it returns the latest creation time
    // of any entry.
    long creationTime = Long.MIN_VALUE;
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      if (archivedMessages.getCreationTime() > creationTime) {
        creationTime = archivedMessages.getCreationTime();
      }
    }

    return creationTime;
  }

  @Override
  public boolean isPartOf(String areaId, Period period) {
    // Returns true as soon as any single entry matches both the area and the period.
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      if (archivedMessages.isPartOf(areaId, period)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public File getMetaDataFile() {
    return metaDataFile;
  }

  @Override
  public String getDataSetType() {
    return MetaDataTypes.forecasterNotes.toString();
  }

  @Override
  public Set<String> getAreaIds() {
    // The LinkedHashSet drops duplicate area ids and keeps the order in which they first appear.
    Set<String> areaIds = new LinkedHashSet<>();
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      areaIds.add(archivedMessages.getAreaId());
    }
    return areaIds;
  }

  @Override
  public Period getDataSetPeriod() {
    // Starting from the extreme values lets the first entry set both bounds; entries covering [10,
    // 20] and [15, 30] give the period [10, 30]. With no entries the method returns null rather
    // than an inverted period.
    long startTime = Long.MAX_VALUE;
    long endTime = Long.MIN_VALUE;
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      startTime = Math.min(startTime, archivedMessages.getStartTime());
      endTime = Math.max(endTime, archivedMessages.getEndTime());
    }
    return archivedMessagesArrayList.isEmpty() ? null : new Period(startTime, endTime);
  }

  @Override
  public List<Box<String, String>> getDataFiles() {
    List<Box<String, String>> files = new ArrayList<>();
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      // Pairs each url with the message resource type, in insertion order.
      files.add(new Box<>(archivedMessages.getUrl(), ResourceType.message.toString()));
    }
    return files;
  }

  public void addMessages(ArchivedMessages archivedMessages) throws IOException {
    if (messageType == null) {
      messageType = archivedMessages.getMessagesType();
    } else {
      // Rejects an entry whose type differs from the stored one; the check runs before the add, so
      // a rejected entry never reaches the list.
      if (messageType != archivedMessages.getMessagesType()) {
        throw new IOException(
            "It is not allowed to have multiple messageTypes in one metadata file!");
      }
    }
    archivedMessagesArrayList.add(archivedMessages);
  }

  public int getMessagesCount() {
    return archivedMessagesArrayList.size();
  }

  public ArchivedMessages getMessages(int index) {
    return archivedMessagesArrayList.get(index);
  }

  public MessagesMetaDataComplexType createComplexType() {
    MessagesMetaDataComplexType c = new MessagesMetaDataComplexType();
    for (ArchivedMessages archivedMessages : archivedMessagesArrayList) {
      c.addMessages(archivedMessages.createComplexType());
    }
    return c;
  }
}
