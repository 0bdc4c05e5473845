/*
 * Writes a MessagesMetaData to disk as an XML document whose root element is messagesMetaData.
 * Castor marshals it through an XML stream writer over a UTF-8 file writer. An instance with no
 * entries writes nothing.
 */
package nl.ixvodex.archive.util.metadata.messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.fews.castor.archive.MessagesMetaDataComplexType;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public final class MessagesMetaDataWriter {

  private MessagesMetaDataWriter() {}

  /**
   * With no entries the method returns before the file is opened, so no file is created and any
   * existing file at that path is left as it was.
   */
  public static void write(File out, MessagesMetaData metaDataRecords) {
    // skip if there are no records
    if (metaDataRecords.isEmpty()) {
      return;
    }

    writeXml(metaDataRecords.createComplexType(), out);
  }

  private static void writeXml(MessagesMetaDataComplexType messagesMetaData, File out) {

    // The resources close in reverse order, so the stream writer is closed before the file writer;
    // the output path also serves as the stream writer's name.
    try (
      BufferedWriter writer = new BufferedWriter(new FileWriter(out, StandardCharsets.UTF_8));
      AutoCloseableXMLStreamWriter xsw = XmlUtils.createStreamWriter(writer, out.getPath())
    ) {
      Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(xsw));
      // Validation is off; the reader's schema check catches invalid files when they are loaded.
      marshaller.setValidation(false);
      marshaller.setRootElement("messagesMetaData");
      marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://fewsdocs.deltares.nl/schemas//version1.0/archive-schemas/messagesMetaData.xsd");
      marshaller.marshal(messagesMetaData);

    } catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
      // Checked marshalling and I/O exceptions are wrapped unchecked, so callers do not declare
      // them.
      throw new RuntimeException(e);
    }
  }
}
