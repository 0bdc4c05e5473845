/*
 * Helpers for reading and writing XML with SAX and StAX.
 */
package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Bridges SAX and StAX: parses text into SAX events, creates stream readers and writers, and
 * copies SAX events onto a stream writer.
 */
public final class XmlUtils
{
	private XmlUtils() { }

	/**
	 * Parses without namespace processing, so xmlns declarations reach the handler as attributes.
	 */
	public static void parse(final Reader reader, final String systemId, final ContentHandler handler) throws IOException, SAXException {
		final XMLReader xmlReader;
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace processing the handler gets prefixed qualified names and xmlns
			// attributes, which StreamWriterContentHandler converts back into namespace
			// declarations.
			factory.setNamespaceAware(false);
			xmlReader = factory.newSAXParser().getXMLReader();
		} catch(final ParserConfigurationException e) {
			// The configuration exception is wrapped so callers deal only with SAXException and
			// IOException.
			throw new SAXException(e);
		}
		xmlReader.setContentHandler(handler);
		final InputSource inputSource = new InputSource(reader);
		// The system id is used by SAX to resolve relative references and in error locations.
		inputSource.setSystemId(systemId);
		xmlReader.parse(inputSource);
	}

	public static void parse(final String xml, final String systemId, final ContentHandler handler) throws IOException, SAXException {
		parse(new StringReader(xml), systemId, handler);
	}

	/**
	 * Closing the returned writer also closes the given writer.
	 */
	public static AutoCloseableXMLStreamWriter createStreamWriter(final Writer writer) throws XMLStreamException {
		// No write-through here: output is only flushed when the caller flushes or closes.
		return autoCloseable(XMLOutputFactory.newFactory().createXMLStreamWriter(writer), writer, false);
	}

	/**
	 * Closing the returned writer also closes the given writer; name is not used.
	 */
	public static AutoCloseableXMLStreamWriter createStreamWriter(final Writer writer, final String name) throws XMLStreamException {
		return createStreamWriter(writer);
	}

	/**
	 * UTF-8; every write call is flushed to the stream. Closing the returned writer also closes the
	 * stream; name is not used.
	 */
	public static AutoCloseableXMLStreamWriter createStreamWriter(final OutputStream outputStream, final String name) throws XMLStreamException {
		// writeThrough true makes the proxy flush after each write call.
		return autoCloseable(XMLOutputFactory.newFactory().createXMLStreamWriter(outputStream, StandardCharsets.UTF_8.name()), outputStream, true);
	}

	/**
	 * Namespace-aware reader; name is the system id.
	 */
	public static XMLStreamReader createStreamReader(final InputStream inputStream, final String name) throws XMLStreamException {
		return XMLInputFactory.newFactory().createXMLStreamReader(name, inputStream);
	}

	/**
	 * Returns the writer itself: empty elements are written as start and end tag.
	 */
	public static XMLStreamWriter createAutoEmptyElementDetector(final XMLStreamWriter writer, final Object unused) {
		// The second argument is not read.
		return writer;
	}

	/**
	 * SAX handler that writes the events to the writer, including namespace declarations.
	 */
	public static ContentHandler asContentHandler(final XMLStreamWriter writer) {
		return new StreamWriterContentHandler(writer);
	}

	/**
	 * Last path segment of the last token of the root element's xsi:schemaLocation, or null.
	 */
	public static String getSchemaName(final InputStream inputStream) throws IOException {
		try {
			// The factory's default namespace awareness is needed for the attribute lookup by
			// namespace below.
			final XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(inputStream);
			try {
				while(reader.hasNext()) {
					// Skips everything before the first start element; only the root element is
					// inspected, since the loop returns right after it.
					if(reader.next() != XMLStreamConstants.START_ELEMENT) continue;
					final String schemaLocation = reader.getAttributeValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation");
					if(schemaLocation == null || schemaLocation.isBlank()) return null;
					// schemaLocation holds namespace and location pairs separated by whitespace,
					// so the last token is the last location; for "ns dir/sub/file.xsd" that is
					// "dir/sub/file.xsd", cut to "file.xsd". A token without a slash is returned
					// whole, because lastIndexOf gives -1 and the substring starts at 0.
					final String[] tokens = schemaLocation.trim().split("\\s+");
					final String location = tokens[tokens.length - 1];
					return location.substring(location.lastIndexOf('/') + 1);
				}
				// A document without any element gives null.
				return null;
			} finally {
				// Closing the StAX reader does not close the input stream; that stays the caller's
				// job.
				reader.close();
			}
		} catch(final XMLStreamException e) {
			throw new IOException("Can not read schema location: " + ExceptionUtils.getMessage(e), e);
		}
	}

	public static String getSchemaName(final String xml) throws IOException {
		// The text is turned into UTF-8 bytes before parsing.
		return getSchemaName(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Wraps the writer in a dynamic proxy that implements AutoCloseableXMLStreamWriter. Every
	 * call, including equals, hashCode and toString, goes through the handler. The closed flag
	 * lives in a one-element array because the lambda can only capture effectively final locals;
	 * it makes close run at most once.
	 */
	private static AutoCloseableXMLStreamWriter autoCloseable(final XMLStreamWriter writer, final Closeable output, final boolean writeThrough) {
		final boolean[] closed = {false};
		return (AutoCloseableXMLStreamWriter) Proxy.newProxyInstance(AutoCloseableXMLStreamWriter.class.getClassLoader(), new Class<?>[] {AutoCloseableXMLStreamWriter.class}, (proxy, method, args) -> {
			// Only the no-argument close is intercepted: the StAX writer is closed first, then the
			// underlying output, which XMLStreamWriter.close leaves open.
			if(method.getName().equals("close") && method.getParameterCount() == 0) {
				if(closed[0]) return null;
				closed[0] = true;
				writer.close();
				try {
					output.close();
				} catch(final IOException e) {
					// close may only throw XMLStreamException, so the output's IOException is
					// wrapped.
					throw new XMLStreamException(e);
				}
				return null;
			}
			try {
				final Object result = method.invoke(writer, args);
				// All write methods flush when writeThrough is set, so bytes reach the stream call
				// by call.
				if(writeThrough && method.getName().startsWith("write")) writer.flush();
				return result;
			} catch(final InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the writer's own exception.
				throw e.getCause();
			}
		});
	}

	/**
	 * Turns SAX events into the matching XMLStreamWriter calls. Prefix mappings reported before an
	 * element are buffered and written as namespace declarations on that element's start tag.
	 */
	private static final class StreamWriterContentHandler implements ContentHandler
	{
		private final XMLStreamWriter writer;
		/** Prefix mappings ({prefix, uri}) announced for the next element. */
		private final List<String[]> prefixMappings = new ArrayList<>();

		private StreamWriterContentHandler(final XMLStreamWriter writer) {
			this.writer = writer;
		}

		@Override
		public void setDocumentLocator(final Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
			try {
				// Always declares UTF-8 and version 1.0, whatever the target actually uses.
				writer.writeStartDocument("UTF-8", "1.0");
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void endDocument() throws SAXException {
			try {
				writer.writeEndDocument();
				// Flushes once the document is complete, so buffered output reaches the writer.
				writer.flush();
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void startPrefixMapping(final String prefix, final String uri) {
			// A null prefix is stored as "", which writeNamespace treats as the default namespace.
			prefixMappings.add(new String[] {prefix == null ? "" : prefix, uri});
		}

		@Override
		public void endPrefixMapping(final String prefix) {
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			try {
				final String name = qName == null || qName.isEmpty() ? localName : qName;
				final int colon = name.indexOf(':');
				// The prefix is the part of the name before the first colon; with no colon,
				// indexOf gives -1, so the prefix is "" and substring(0) keeps the whole name. For
				// "gml:Point" this is prefix gml and local name Point.
				writer.writeStartElement(colon == -1 ? "" : name.substring(0, colon), name.substring(colon + 1), uri == null ? "" : uri);
				// Tracks the prefixes declared on this element, so a prefix reported both as a
				// mapping and as an xmlns attribute is written only once.
				final List<String> declared = new ArrayList<>();
				for(final String[] mapping : prefixMappings) {
					writeNamespace(mapping[0], mapping[1]);
					declared.add(mapping[0]);
				}
				// Cleared so the buffered mappings apply only to this element.
				prefixMappings.clear();
				for(int i = 0, n = attributes.getLength(); i < n; i++) {
					// Falls back to the local name when no qualified name is reported.
					final String attributeName = attributes.getQName(i).isEmpty() ? attributes.getLocalName(i) : attributes.getQName(i);
					if(attributeName.equals("xmlns") || attributeName.startsWith("xmlns:")) {
						// "xmlns" alone declares the default namespace; for "xmlns:gml",
						// substring(6) gives "gml".
						final String prefix = attributeName.equals("xmlns") ? "" : attributeName.substring(6);
						if(!declared.contains(prefix)) writeNamespace(prefix, attributes.getValue(i));
						declared.add(prefix);
					} else {
						// Other attributes are written by their qualified name, without a
						// namespace URI.
						writer.writeAttribute(attributeName, attributes.getValue(i));
					}
				}
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		private void writeNamespace(final String prefix, final String uri) throws XMLStreamException {
			if(prefix.isEmpty()) {
				writer.writeDefaultNamespace(uri);
			} else {
				writer.writeNamespace(prefix, uri);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			try {
				writer.writeEndElement();
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) throws SAXException {
			try {
				writer.writeCharacters(ch, start, length);
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
			// Ignorable whitespace is written like other text, so it is kept in the output.
			characters(ch, start, length);
		}

		@Override
		public void processingInstruction(final String target, final String data) throws SAXException {
			try {
				writer.writeProcessingInstruction(target, data);
			} catch(final XMLStreamException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void skippedEntity(final String name) {
		}
	}
}
