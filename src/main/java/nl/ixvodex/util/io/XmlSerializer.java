/*
 * Writes an object as XML.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamWriter;

public interface XmlSerializer<T>
{
	void serialize(T object, XMLStreamWriter writer, String virtualFileName) throws Exception;
}
