/*
 * Serializes ProductsMetaData to its metadata file as UTF-8 XML, marshalling the Castor type
 * through an XML stream writer with validation on and the productsMetaData root element and schema
 * location set.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.fews.castor.archive.ProductsMetaDataComplexType;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public final class ProductMetaDataWriter {	
    
    private ProductMetaDataWriter() {
	}

	/**
	 * Overwrites the file with exactly this metadata; ProductsMetaDataWriterUtil merges an
	 * existing file's products before calling here.
	 */
	static void write(ProductsMetaData metaData) {
		writeXml(metaData.createComplexType(), metaData.getMetaDataFile());
	}
	
	private static void writeXml(ProductsMetaDataComplexType ct, File file)
    {   
		// Resources close in reverse order, so the stream writer is closed before the underlying
		// FileWriter.
		try(FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8); 
				AutoCloseableXMLStreamWriter sw = XmlUtils.createStreamWriter(writer, file.getPath())) {
			Marshaller marshal = new Marshaller(XmlUtils.asContentHandler(sw));
			marshal.setValidation(true);
			marshal.setRootElement("productsMetaData");
			marshal.setSchemaLocation("http://www.ixvodex.nl/fews/archive https://schemas.example/schemas//version1.0/archive-schemas/productsMetaData.xsd");
			marshal.marshal(ct);
		} catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
			throw new RuntimeException(e);			
		}
    }
}
