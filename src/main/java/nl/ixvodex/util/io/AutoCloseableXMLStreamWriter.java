/*
 * XMLStreamWriter usable in try-with-resources.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface AutoCloseableXMLStreamWriter extends XMLStreamWriter, AutoCloseable
{
	/**
	 * Narrows AutoCloseable's Exception to XMLStreamException, so try-with-resources handles only
	 * that.
	 */
	@Override
	void close() throws XMLStreamException;
}
