/*
 * Converts between archive XML and Castor-generated objects, and between Castor date, time and
 * time span types and epoch millis or Calendar fields. Reading goes through Castor's unmarshal
 * handler: files go behind ArchiveAdapter, which resolves placeholders, and readers go behind a
 * plain adapter. Writing turns an XMLStreamWriter into a SAX content handler and lets a
 * validating Castor Marshaller emit the document into it. That
 * document carries the given root element name and the schema location for its namespace. Castor
 * configuration is initialised once when the class loads, before any of these methods run.
 */
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;

import nl.ixvodex.archive.util.runinfo.ArchiveSchemaLocations;
import nl.ixvodex.fews.castor.archive.CalendarTimeSpanComplexType;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.TimeSpanComplexType;
import nl.ixvodex.fews.common.config.CastorUtils;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ClasspathSchemaFactory;
import nl.ixvodex.util.ConfigFile;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.XmlUtils;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderAdapter;

public final class ArchiveCastorUtils
{
	private ArchiveCastorUtils() { }

	/**
	 * Supplies schemas looked up on the classpath relative to this class under "/", for
	 * validateXml.
	 */
	private static final ClasspathSchemaFactory ARCHIVE_CLASSPATH_SCHEMA_FACTORY = new ClasspathSchemaFactory(ArchiveCastorUtils.class, "/");

	static {
		CastorUtils.initCastorConfig();
	}
	
	public static void validateXml(final String schemaName, final Source xmlSource) throws SAXException, IOException {
		// The validator has no error handler set, so the first validation error is thrown; a
		// normal return means the source matched the named schema.
		ARCHIVE_CLASSPATH_SCHEMA_FACTORY.getSchema(schemaName).newValidator().validate(xmlSource);
	}

	/**
	 * A null string means the property was absent and yields defaultValue; text that is not an
	 * integer raises the config file's error naming the property.
	 */
	public static int parseInt(final String s, final int defaultValue, final String propertyName, final ConfigFile configFile) throws Exception {
		if(s == null) return defaultValue;
		try
		{
			return TextUtils.parseInt(s);
		}
		catch(final NumberFormatException e)
		{
			throw configFile.error("Property value ($) %s should be integer for %s", s, propertyName);
		}
	}

	public static long createTimeSpanFromCastor(final TimeSpanComplexType castor, final ConfigFile configFile) throws Exception {
		Arguments.require.notNull(castor);
		final String timeUnit = castor.getUnit();
		final TimeUnit unit = TimeUnit.get(timeUnit);
		if(unit == null) throw new RuntimeException(String.format("xsd validation broken, Non-existing time unit specified; %s, %s", timeUnit, configFile));
		// Integer division happens before multiplication, so any remainder is dropped: a 1000 ms
		// unit with divider 3 and multiplier 3 gives 333 * 3 = 999, not 1000. A 3,600,000 ms unit
		// with divider 4 and multiplier 3 gives 900,000 * 3 = 2,700,000. An absent divider or
		// multiplier counts as 1.
		return (unit.getMillis() / parsePositiveInt(castor.getDivider(), 1, "divider", configFile)) * parseInt(castor.getMultiplier(), 1, "multiplier", configFile);
	}

	public static int parsePositiveInt(final String s, final int defaultValue, final String propertyName, final ConfigFile configFile) throws Exception {
		// An absent value returns defaultValue without the positivity check, so the caller's
		// default must itself be valid; a present value must parse and then be positive.
		if(s == null) return defaultValue;
		return ObjectUtils.requirePositive(parseInt(s, defaultValue, propertyName, configFile), configFile.message("Property value ($) should be positive integer for %s", propertyName));
	}
	
	private static Calendar getCalendar(final TimeZone timeZone) {
		// Fields start from a fixed base date rather than the current moment; callers then
		// overwrite the fields they need.
		final Calendar calendar = new GregorianCalendar(0, 0, 0);
		// Setting the zone after construction makes later field reads and writes use that zone.
		calendar.setTimeZone(timeZone);
		return calendar;
	}

	public static TimeSpan createTimeSpanObjectFromCastor(final CalendarTimeSpanComplexType castor) {
		final TimeUnit unit;
		if(castor == null) throw new IllegalArgumentException("castor == null");
		unit = TimeUnit.get(castor.getUnit().toString());
		// Only divider 1 is accepted; any other value throws.
		if(castor.getDivider() != 1)  throw new UnsupportedOperationException("divider not implemented for complex time span");
		return TimeSpan.getInstance(unit, castor.getMultiplier());
	}

	public static DateTimeComplexType createDateTime(final long dateTime, final TimeZone timeZone) {
		// The two extreme long values are rejected, and so is any instant that is not a whole
		// second, such as 1500 ms, so an accepted instant always has millisecond field 0.
		if(dateTime == Long.MIN_VALUE) throw new IllegalArgumentException("dateTime == Long.MIN_VALUE");
		if(dateTime == Long.MAX_VALUE) throw new IllegalArgumentException("dateTime == Long.MAX_VALUE");
		if(dateTime % TimeUnit.SECOND_MILLIS != 0) throw new IllegalArgumentException("dateTime % TimeUnit.SECOND_MILLIS != 0L, see archive_sharedTypes.xsd");

		final Calendar calendar = getCalendar(timeZone);
		calendar.setTimeInMillis(dateTime);

		final DateTimeComplexType castor = new DateTimeComplexType();
		castor.setDate(getCastorDate(calendar));
		castor.setTime(getCastorTime(calendar));
		return castor;
	}

	public static long getDateTime(final DateTimeComplexType castor, final TimeZone timeZone) {
		if(castor == null) throw new IllegalArgumentException("castor == null");
		if(timeZone == null) throw new IllegalArgumentException("timeZone == null");
		return ArchiveCastorUtils.getDateTime(castor.getDate(), castor.getTime(), timeZone);
	}

	public static Date getCastorDate(final Calendar calendar) {
		if(calendar == null) throw new IllegalArgumentException("calendar == null");
		final Date castor = new Date();
		final int year = calendar.get(Calendar.YEAR);
		// Castor splits the year into a century and a two-digit year: 2023 becomes century 20 and
		// year 23.
		castor.setCentury((short) (year / 100));
		castor.setYear((short) (year % 100));
		// Calendar months are zero-based and Castor months one-based, so January goes from 0 to 1.
		castor.setMonth((short) (calendar.get(Calendar.MONTH) + 1));
		castor.setDay((short) calendar.get(Calendar.DAY_OF_MONTH));
		return castor;
	}

	public static Time getCastorTime(final Calendar calendar) {
		if(calendar == null) throw new IllegalArgumentException("calendar == null");
		final Time castor = new Time();
		castor.setHour((short) calendar.get(Calendar.HOUR_OF_DAY));
		castor.setMinute((short) calendar.get(Calendar.MINUTE));
		castor.setSecond((short) calendar.get(Calendar.SECOND));
		castor.setMilliSecond((short) calendar.get(Calendar.MILLISECOND));
		return castor;
	}

	public static long getDateTime(final Date castorDate, final Time castorTime, final TimeZone timeZone) {
		final Calendar calendar = getCalendar(timeZone);
		setFieldsCalendar(calendar, castorDate, castorTime);
		return calendar.getTimeInMillis();
	}

	@SuppressWarnings("UnusedDeclaration")
	public static void setFieldsCalendar(final Calendar calendar, final Date castorDate, final Time castorTime) {
		setDateFieldsCalendar(calendar, castorDate);
		// A missing time means midnight in the calendar's own time zone.
		if(castorTime == null) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} else {
			setTimeFieldsCalendar(calendar, castorTime);
		}
	}

	public static void setDateFieldsCalendar(final Calendar calendar, final Date castor) {
		// Reverses getCastorDate: century 20 and year 23 give 2023, and month 1 gives Calendar
		// month 0.
		calendar.set(Calendar.YEAR, castor.getCentury() * 100 + castor.getYear());
		calendar.set(Calendar.MONTH, castor.getMonth() - 1);
		calendar.set(Calendar.DAY_OF_MONTH, castor.getDay());
	}

	public static void setTimeFieldsCalendar(final Calendar calendar, final Time castor) {
		calendar.set(Calendar.HOUR_OF_DAY, castor.getHour());
		calendar.set(Calendar.MINUTE, castor.getMinute());
		calendar.set(Calendar.SECOND, castor.getSeconds());
		calendar.set(Calendar.MILLISECOND, castor.getMilli());
	}

	/* Unmarshal: Xml -> Castor */

	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(final File file, final Class<T> type) throws Exception {
		// The whole file is read into memory before parsing.
		final String contents = FileUtils.readText(file);
		try {
			final UnmarshalHandler unmarshalHandler;
			{
				final Unmarshaller unmarshaller = new Unmarshaller(type);
				// Castor's own validation is off; the handler receives events only after
				// ArchiveAdapter has resolved placeholders and dropped xsi:schemaLocation.
				unmarshaller.setValidation(false);
				unmarshalHandler = unmarshaller.createHandler();
			}
			final ArchiveAdapter xmlReaderAdapter = new ArchiveAdapter(file.getPath());
			xmlReaderAdapter.setDocumentHandler(unmarshalHandler);
			XmlUtils.parse(contents, file.getPath(), xmlReaderAdapter);
			return (T) unmarshalHandler.getObject();
		} catch(final Exception e) {
			// Any failure, in parsing or unmarshalling, is reported as a config file error for
			// this file, carrying the exception message.
			throw FileUtils.toConfigFile(file).error(e.getMessage());
		}
	}


	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(final Reader r, final String inputSourceName, final Class<T> type) throws IOException {
		// Try-with-resources closes the reader on every path. Unlike the File overload, no
		// placeholder replacement happens here, because a plain XMLReaderAdapter feeds the
		// handler.
		try(final Reader reader = r){
			final Unmarshaller unmarshaller = new Unmarshaller(type);
			final UnmarshalHandler unmarshalHandler = unmarshaller.createHandler();
			final XMLReaderAdapter xmlReaderAdapter = new XMLReaderAdapter(new XMLFilterImpl());
			xmlReaderAdapter.setDocumentHandler(unmarshalHandler);
			XmlUtils.parse(r, inputSourceName, xmlReaderAdapter);
			return (T) unmarshalHandler.getObject();
		} catch(final Exception e) {
			// Every failure is wrapped with its cause kept and the source name in the message.
			throw new IOException("Error unmarshalling " + inputSourceName + " " + ExceptionUtils.getMessage(e), e);
		}
	}

	/* Marshal: Castor -> Xml */

	public static void marshal(final Writer writer, final String name, final Object rootObject, final String elementName, final String namespaceName) throws IOException {
		try {
			// The writer is closed on exit, including when marshalling fails, and failures are
			// rethrown as IOException naming the output.
			try(final Writer w = writer){
				marshal(XmlUtils.createStreamWriter(writer, name), name, rootObject, elementName, namespaceName);
			}
		} catch(final Exception e) {
			throw new IOException("Can not write " + name + " " + ExceptionUtils.getMessage(e), e);
		}
	}

	/**
	 * @param   xmlWriter  will be closed
	 */
	public static void marshal(final XMLStreamWriter xmlWriter, final String name, final Object rootObject, final String elementName, final String namespaceName) throws IOException {
		try {
			try {
				// Output goes through the wrapper from createAutoEmptyElementDetector, but the
				// original writer is the one closed in finally, even when marshalling throws.
				final XMLStreamWriter autoEmptyElementDetector = XmlUtils.createAutoEmptyElementDetector(xmlWriter, null);
				marshal(rootObject, elementName, namespaceName, autoEmptyElementDetector);
			} finally {
				xmlWriter.close();
			}
		} catch(final Exception e) {
			throw new IOException("Can not write " + name + " " + ExceptionUtils.getMessage(e), e);
		}
	}

	private static void marshal(final Object rootObject, final String elementName, final String namespaceName, final XMLStreamWriter xmlWriter) throws SAXException, MarshalException, ValidationException {
		// The Castor Marshaller sends SAX events to a ContentHandler that writes to the stream writer.
		final ContentHandler contentHandler = XmlUtils.asContentHandler(xmlWriter);
		final Marshaller marshaller = new Marshaller(contentHandler);
		// With validation on, Castor checks the object tree and may throw ValidationException.
		marshaller.setValidation(true);
		marshaller.setRootElement(elementName);
		// The schema location written on the root element is looked up by namespace name.
		marshaller.setSchemaLocation(ArchiveSchemaLocations.get(namespaceName));
		marshaller.marshal(rootObject);
	}

}
