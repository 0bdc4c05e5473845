/*
 * Writes the XML body of a CSW 2.0.2 GetRecords request through a StAX XMLStreamWriter, and offers
 * small helpers for reading a response with an XMLStreamReader. Each start method opens an
 * element, and its matching end method closes the innermost open element with writeEndElement.
 * Callers must therefore nest the calls, with the end calls mirroring the start calls: GetRecords
 * outermost, then Query, Constraint and Filter, and the And, Or and predicate elements inside.
 * Each add method writes one complete predicate. Date literals come from one shared formatter
 * fixed to GMT, and dates that cannot be parsed come back as Long.MIN_VALUE.
 */
package nl.ixvodex.archive.csw.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.geodatum.GeoMultiPoint;

import org.apache.log4j.Logger;

public class CswQueryUtils {
// ------------------------------------------------------------------------
// CONSTANTS
// ------------------------------------------------------------------------

	private static final Logger log                 = Logger.getLogger(CswQueryUtils.class.getName());
	/**
	 * Shared formatter for the date literals in filters; with the pattern's Z and the GMT zone set
	 * below, epoch 0 prints as 1970-01-01T00:00:00+0000.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

// ------------------------------------------------------------------------
// INITIALIZATION
// ------------------------------------------------------------------------


	static {
		// Set once at class load, so every literal written by addSearchPeriod is in GMT whatever
		// the JVM default zone is.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Private constructor, since the class holds only static helpers.
	 */
	private CswQueryUtils() {
	}

// ------------------------------------------------------------------------
// ENUMS
// ------------------------------------------------------------------------

	public enum ElementNameStrategy {CSW202, RELAXED, CONTEXT, GEONETWORK26}

	/**
	 * Constant names are lowercased to become the ElementSetName text, so BRIEF is written as
	 * brief.
	 */
	public enum ElementSetStrategy {FULL, BRIEF, SUMMARY}

// ------------------------------------------------------------------------
// CREATION METHODS
// ------------------------------------------------------------------------


	public static void startGetRecords(XMLStreamWriter writer, int startPosition, int maxRecords, String resultType) throws XMLStreamException {
		// Opens the document and the GetRecords root but leaves the root open, so endGetRecords
		// must close it after the query content. The element is written with an empty namespace
		// URI, so the csw prefix is bound by a literal xmlns:csw attribute.
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("csw", "GetRecords", "");
		writer.writeAttribute("xmlns:csw", "http://www.opengis.net/cat/csw/2.0.2");
		writer.writeAttribute("service", "CSW");
		writer.writeAttribute("version", "2.0.2");
		writer.writeAttribute("resultType", resultType);
		writer.writeAttribute("outputSchema", "csw:IsoRecord");
		// Paging values go out as decimal text: startPosition 1 and maxRecords 50 give
		// startPosition="1" and maxRecords="50".
		writer.writeAttribute("startPosition", Integer.toString(startPosition));
		writer.writeAttribute("maxRecords", Integer.toString(maxRecords));
	}

	public static void endGetRecords(XMLStreamWriter writer) throws XMLStreamException {
		// Closes the innermost open element, which is GetRecords only if every earlier start call
		// has been matched by its end call.
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	public static void startAnd(XMLStreamWriter writer) throws XMLStreamException {
		// Written without a prefix, so in the output it falls in the default namespace that
		// startFilter declares; every predicate written before endAnd becomes an operand.
		writer.writeStartElement("And");
	}

	public static void endAnd(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}

	public static void startOr(XMLStreamWriter writer) throws XMLStreamException {
		// Same as startAnd: the predicates written before endOr are its operands.
		writer.writeStartElement("Or");
	}

	public static void endOr(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}

	public static void addPropertyIsLike(XMLStreamWriter writer, String propertyName, String propertyValue) throws XMLStreamException {
		writer.writeStartElement("PropertyIsLike");
		// Declares % as the any-sequence wildcard, ? as the any-single-character wildcard and
		// backslash as the escape character for the literal below.
		writer.writeAttribute("wildCard", "%");
		writer.writeAttribute("singleChar", "?");
		writer.writeAttribute("escapeChar", "\\");
		writer.writeStartElement("PropertyName");
		writer.writeCharacters(propertyName);
		writer.writeEndElement();
		writer.writeStartElement("Literal");
		// Wraps the value in % on both sides and turns each space into the single-character
		// wildcard. For example, "wind speed" becomes %wind?speed%, which matches that text
		// anywhere in the property with any one character in place of the space.
		writer.writeCharacters('%' + propertyValue.replace(' ', '?') + '%');
		writer.writeEndElement();
		writer.writeEndElement();
	}

	public static void addSearchExtent(XMLStreamWriter writer, GeoMultiPoint searchExtent) throws XMLStreamException {
		writer.writeStartElement("BBOX");
		writer.writeStartElement("PropertyName");
		// The box is tested against the record's ows:BoundingBox property.
		writer.writeCharacters("ows:BoundingBox");
		writer.writeEndElement();
		writer.writeStartElement("Envelope");
		writer.writeStartElement("lowerCorner");
		// Corners are written as "x y" with four decimals; minX 4.5 and minY 52.1 give 4.5000
		// 52.1000.
		writer.writeCharacters(String.format("%.4f %.4f", searchExtent.getMinX(), searchExtent.getMinY()));
		writer.writeEndElement();
		writer.writeStartElement("upperCorner");
		writer.writeCharacters(String.format("%.4f %.4f", searchExtent.getMaxX(), searchExtent.getMaxY()));
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
	}

	public static void addSearchPeriod(XMLStreamWriter writer, long startTime, long endTime) throws XMLStreamException {
		// overlap: the record begins before the end and ends after the start of the period
		writer.writeStartElement("And");

		// Each comparison sits in its own single-child And inside the outer And, which still holds
		// only when both comparisons hold.
		writer.writeStartElement("And");
		writer.writeStartElement("PropertyIsLessThanOrEqualTo");
		writer.writeStartElement("PropertyName");
		writer.writeCharacters("tempextent_begin");
		writer.writeEndElement();
		writer.writeStartElement("Literal");
		// The record's begin must be on or before the period's end time, formatted by the GMT
		// formatter.
		writer.writeCharacters(dateFormat.format(endTime));
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("And");
		writer.writeStartElement("PropertyIsGreaterThanOrEqualTo");
		writer.writeStartElement("PropertyName");
		writer.writeCharacters("tempextent_end");
		writer.writeEndElement();
		writer.writeStartElement("Literal");
		// The record's end must be on or after the period's start time. Together with the first
		// test, this selects records that overlap the period, including ones that only touch it at
		// an endpoint.
		writer.writeCharacters(dateFormat.format(startTime));
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();

		// Closes the outer And that was opened first.
		writer.writeEndElement();
	}

	public static void addPropertyIsEqualTo(XMLStreamWriter writer, String propertyName, String propertyValue) throws XMLStreamException {
		writer.writeStartElement("PropertyIsEqualTo");
		writer.writeStartElement("PropertyName");
		writer.writeCharacters(propertyName);
		writer.writeEndElement();
		writer.writeStartElement("Literal");
		writer.writeCharacters(propertyValue);
		writer.writeEndElement();
		writer.writeEndElement();
	}

	public static void startQuery(XMLStreamWriter writer, ElementNameStrategy strategy) throws XMLStreamException {
		writer.writeStartElement("csw", "Query", "");
		writer.writeAttribute("typeNames", "gmd:MD_Metadata");
		// The enum name is lowercased, so GEONETWORK26 is sent as geonetwork26.
		writer.writeAttribute("elementnameStrategy", strategy.toString().toLowerCase());
	}

	public static void endQuery(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}

	public static void addElementNameItem(XMLStreamWriter writer, String elementName) throws XMLStreamException {
		writer.writeStartElement("csw", "ElementName", "");
		writer.writeCharacters(elementName);
		writer.writeEndElement();
	}

	public static void startConstraint(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("csw", "Constraint", "");
		// Version of the filter encoding used inside this constraint.
		writer.writeAttribute("version", "1.1.0");
	}

	public static void endConstraint(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}

	public static void startFilter(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("Filter");
		// Written as plain attributes: the default namespace covers the unprefixed filter elements
		// written inside, and the gml prefix is bound for geometry content.
		writer.writeAttribute("xmlns", "http://www.opengis.net/ogc");
		writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml");
	}

	public static void writeElementSet(XMLStreamWriter writer, ElementSetStrategy strategy) throws XMLStreamException {
		writer.writeStartElement("csw", "ElementSetName", "");
		writer.writeCharacters(strategy.toString().toLowerCase());
		writer.writeEndElement();
	}

	public static void endFilter(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndElement();
	}

	public static void skipCurrentElement(XMLStreamReader reader, String currentElementName) throws XMLStreamException {
		// Does nothing unless the reader is on an element with this local name.
		if (!reader.getLocalName().equals(currentElementName))
			return;
		// Advances event by event until the end tag with the same local name; the start tag does
		// not stop the loop because it is not an END_ELEMENT.
		while (reader.getEventType() != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals(currentElementName))
			reader.next();
		// Moves past the end tag to the next start or end tag, skipping whitespace, so the caller
		// continues at the following sibling or at the parent's end.
		reader.nextTag();
	}

	public static long parseDateString(String dateString) {
		try {
			// the harvest writes xs:dateTime (offset +01:00 or Z); older records have +0100
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(dateString).getTime();
		} catch (ParseException e) {
			// Input that cannot be parsed is logged and returned as Long.MIN_VALUE instead of
			// throwing; GeoNetworkMetaData uses the same value for an unset time.
			log.error("Error when trying to parse " + dateString + " to a date");
			return Long.MIN_VALUE;
		}
	}

	public static String getElementValue(XMLStreamReader reader, String elementName) throws XMLStreamException {
		// The reader must be on the start tag named elementName; the null namespace argument
		// accepts any namespace.
		reader.require(XMLStreamConstants.START_ELEMENT, null, elementName);
		// getElementText reads the text content and leaves the reader on the matching end tag,
		// which the next check confirms.
		String value = reader.getElementText();
		reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
		// Steps past the end tag, so the next read starts at the following tag.
		reader.nextTag();
		return value;
	}
}
