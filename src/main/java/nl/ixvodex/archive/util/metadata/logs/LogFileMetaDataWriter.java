/*
 * Writes a LogFileMetaData to disk as an XML document whose root element is logFileMetaData. The
 * instance is first converted to its Castor type. Castor then marshals that type through an XML
 * stream writer over a UTF-8 file writer, creating or overwriting the target file.
 */
package nl.ixvodex.archive.util.metadata.logs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.fews.castor.archive.LogsMetaDataComplexType;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public final class LogFileMetaDataWriter {

  private LogFileMetaDataWriter() {
    
  } 

  public static void write(LogFileMetaData metaDataRecord, File output) {
    writeXml(metaDataRecord.createComplexType(), output);
  }

  private static void writeXml(LogsMetaDataComplexType logsMetaData, File out) {

    // The resources close in reverse order, so the XML stream writer is closed before the
    // underlying file writer.
    try (
      BufferedWriter writer = new BufferedWriter(new FileWriter(out, StandardCharsets.UTF_8));
      AutoCloseableXMLStreamWriter xsw = XmlUtils.createStreamWriter(writer, "ratingCurves")
    ) {
      Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(xsw));
      // Validation is off, so Castor does not check the object before writing it; the reader
      // checks the schema when the file is loaded.
      marshaller.setValidation(false);
      marshaller.setRootElement("logFileMetaData");
      marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://fewsdocs.deltares.nl/schemas//version1.0/archive-schemas/logFileMetaData.xsd");
      marshaller.marshal(logsMetaData);

    } catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
      // Every marshalling and I/O failure is rethrown unchecked, so callers do not declare these
      // exceptions; a partly written file can stay on disk.
      throw new RuntimeException(e);
    }
  }

}
