/*
 * Loads XML schemas from class path resources under a root, relative to a class.
 */
package nl.ixvodex.util;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public final class ClasspathSchemaFactory
{
	private final Class<?> clasz;
	private final String root;

	public ClasspathSchemaFactory(final Class<?> clasz, final String root) {
		this.clasz = clasz;
		// The slash is added only when missing, so names join cleanly: root "xsd" and "a.xsd" give
		// "xsd/a.xsd", and "xsd/" is left as it is.
		this.root = root.endsWith("/") ? root : root + "/";
	}

	public Schema getSchema(final String schemaName) throws SAXException {
		// Class.getResource resolves a name without a leading slash against the package of clasz,
		// so the root is relative to that class unless it starts with a slash.
		final URL url = clasz.getResource(root + schemaName);
		if(url == null) throw new SAXException("Schema " + root + schemaName + " not found on the class path");
		// A new SchemaFactory is created and the schema compiled on every call; nothing is cached.
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
	}
}
