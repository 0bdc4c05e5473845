/*
 * Filters SAX events between a parser and a downstream document handler, replacing $name$
 * placeholders in attribute values and element text with environment variables, system properties
 * or global properties. On every startElement the attributes are rewritten into one reused holder,
 * and xsi:schemaLocation is dropped. While the buffer is empty, a text chunk without '$' or '%'
 * passes straight through. Any other chunk is gathered until the next startElement or endElement,
 * which resolves the whole text at once and hands it on in a single characters call.
 */
package nl.ixvodex.archive.util;

import com.sun.xml.fastinfoset.QualifiedName;
import com.sun.xml.fastinfoset.sax.AttributesHolder;

import java.text.ParseException;

import nl.ixvodex.fews.common.config.GlobalProperties;
import nl.ixvodex.util.CharArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class ArchiveAdapter extends XMLReaderAdapter {

	private final String virtualFileName;

	/* Characters buffer management */
	private int charactersLength = 0;
	/**
	 * Holds the text gathered since the last element boundary; only the first charactersLength
	 * chars are valid, and the array is replaced by a larger one when more room is needed.
	 */
	private char[] characters = Clasz.chars.emptyArray();

	/* Attributes */
	private final AttributesHolder resolvedAttributes = new AttributesHolder();

	public ArchiveAdapter(final String virtualFileName) throws SAXException {
		this.virtualFileName = virtualFileName;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// Text gathered before a child element is handed on first; each element starts with an
		// empty text buffer.
		if(charactersLength > 0) {
			final char[] chars = replaceProperties(new String(characters, 0, charactersLength)).toCharArray();
			super.characters(chars, 0, chars.length);
		}
		charactersLength = 0;
		resolveAttributes(attributes);
		super.startElement(uri, localName, qName, resolvedAttributes);
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if(charactersLength > 0) {
			// Resolving the joined text here lets a placeholder that is split across several
			// characters callbacks be replaced as a whole.
			final char[] chars = replaceProperties(new String(characters, 0, charactersLength)).toCharArray();
			super.characters(chars, 0, chars.length);
			charactersLength = 0;
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(final char[] ch, int start, final int length) throws SAXException {
		if(charactersLength == 0 && !containsProperty(ch, start, length)) {
			/* Straight pass trough */
			super.characters(ch, start, length);
			return;
		}
		// Grows the buffer to fit the text already gathered plus this chunk.
		if(length + charactersLength > characters.length) {
			/* Make sure there's 'length' room */
			characters = Clasz.chars.ensureCapacity(characters, length + charactersLength);
		}
		CharArrayUtils.arraycopy(ch, start, characters, charactersLength, length);
		charactersLength += length;
	}

	private void resolveAttributes(final Attributes attributes) throws SAXException {
		resolvedAttributes.clear();
		final int length = attributes.getLength();
		for(int i = 0; i < length; i++) {
			final String qName = attributes.getQName(i);
			// The schema location attribute is left out of the forwarded attributes; every other
			// value goes through placeholder replacement.
			if(!TextUtils.equals(qName, "xsi:schemaLocation")) {
				resolvedAttributes.addAttribute(new QualifiedName(null, null, attributes.getLocalName(i), qName), replaceProperties(attributes.getValue(i)));
			}
		}
	}


	private String replaceProperties(String string) throws SAXException {
		/* Check for $ with quick and dirty low level char check as opposed to using contains */
		if(string.indexOf('$') != -1) {
			try {
				string = TextUtils.replaceVariables(string, '$', '$', ArchiveAdapter::propertiesTranslator);
			} catch(ParseException e) {
				throw new SAXException(ExceptionUtils.getMessage(e) + "\n" + virtualFileName, e);
			}
		}
		return string;
	}

	private static String propertiesTranslator(final String string) throws ParseException {
		// The placeholder arrives with both delimiters, as the substring below shows, so a length
		// of 2 means "$$", which yields a literal dollar sign.
		if(string.length() == 2) {
			return "$";
		}
		final String name = string.substring(1, string.length() - 1);
		// Lookup order is environment, then system property, then global properties, and the first
		// non-null value wins. An unresolved name comes back unchanged with its delimiters, so
		// "$FOO$" stays "$FOO$".
		if(SystemUtils.getenv(name) != null) return SystemUtils.getenv(name);
		if(System.getProperty(name) != null) return System.getProperty(name);
		final String globalProperty = GlobalProperties.get(name);
		if(globalProperty != null) return globalProperty;
		return string;
	}

	private static boolean containsProperty(final char[] ch, final int start, final int length) {
		// Scans only ch[start, start+length) and stops at the first '$' or '%'.
		for(int i = start, s = start + length; i < s; i++) {
			if(ch[i] == '$') return true;
			if(ch[i] == '%') return true;
		}
		return false;
	}

}
