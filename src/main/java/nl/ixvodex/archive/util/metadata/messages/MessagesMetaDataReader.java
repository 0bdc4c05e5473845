/*
 * Parses a messages metadata XML file into a MessagesMetaData. The file is checked against
 * messagesMetaData.xsd and unmarshalled with Castor. Each messages element then becomes an
 * ArchivedMessages, with its times parsed in GMT, and is added in document order.
 */
package nl.ixvodex.archive.util.metadata.messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.MessagesComplexType;
import nl.ixvodex.fews.castor.archive.MessagesMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveMessagesType;
import nl.ixvodex.util.TimeZoneUtils;

public final class MessagesMetaDataReader {

  private MessagesMetaDataReader() {}

  public static MessagesMetaData readMetaData(File metaDataFile)
      throws IOException {

    // verify schema
    if (!ArchiveMetadataUtil.verifySchema(metaDataFile, "messagesMetaData.xsd")) {
      // A file that fails schema verification gives null, not an exception.
      return null;
    }

    MessagesMetaDataComplexType messagesMetaData = ArchiveCastorUtils.unmarshal(
        new BufferedReader(new FileReader(metaDataFile)),
        metaDataFile.getPath(),
        MessagesMetaDataComplexType.class
    );

    MessagesMetaData res = new MessagesMetaData(metaDataFile);
    
    // Entries are added in file order, so getMessages(i) on the result matches the i-th messages
    // element in the file.
    for (int i = 0; i < messagesMetaData.getMessagesCount(); i++) {
      MessagesComplexType objMessages = messagesMetaData.getMessages(i);
      String url = objMessages.getRelativeFilePath();
      long creationTime = ArchiveCastorUtils.getDateTime(objMessages.getCreationTime(), TimeZoneUtils.GMT);
      long startTime = ArchiveCastorUtils.getDateTime(objMessages.getStartTime(), TimeZoneUtils.GMT);
      long endTime = ArchiveCastorUtils.getDateTime(objMessages.getEndTime(), TimeZoneUtils.GMT);
      String areaId = objMessages.getAreaId();
      ArchiveMessagesType objMessagesType = objMessages.getType();
      ArchivedMessages m = new ArchivedMessages(
          url,
          areaId,
          creationTime,
          startTime,
          endTime,
          objMessagesType
      );
      // addMessages throws IOException when an entry's type differs from the first entry's, which
      // aborts the whole read.
      res.addMessages(m);
    }

    return res;
  }

}
