/*
 * A client for a GeoNetwork server's XML services. It builds five endpoint URLs from one base URL,
 * and for each operation opens an authenticated POST connection, streams an XML request body, then
 * checks the response code. A 401 becomes an AuthenticationException and any other non-200 code
 * becomes an IOException carrying the server's error text. Inserting needs a numeric group id,
 * which is fetched from the info service on the first insert and cached in groupId. Metadata is
 * serialized as ISO 19139 into a string and embedded as CDATA in the request, and every operation
 * disconnects its connection in a finally block.
 */
package nl.ixvodex.archive.harvest.catalogues;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;

import javax.naming.AuthenticationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.archive.csw.client.CswQueryUtils;
import nl.ixvodex.archive.csw.client.OutputStreamDecorator;
import nl.ixvodex.archive.harvest.serializers.Iso19139Serializer;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;

import org.apache.log4j.Logger;

public class GeonetworkCatalogue implements Catalogue {
	private static final Logger log = Logger.getLogger(GeonetworkCatalogue.class);

	private static final String UPDATE_PATH = "xml.metadata.update";
	private static final String INSERT_PATH = "xml.metadata.insert";
	private static final String DELETE_PATH = "xml.metadata.delete";
	private static final String INFO_PATH = "xml.info";
	private static final String SEARCH_PATH = "xml.search";
	/**
	 * Fixed in the constructor by appending a service name to the base URL, e.g. base "B" gives
	 * "B/xml.metadata.update".
	 */
	private final URL updateUrl;
	private final URL insertUrl;
	private final URL deleteUrl;
	private final URL infoUrl;
	private final URL searchUrl;
	private final String groupName;
	private final String user;
	/**
	 * -1 means the group is not yet resolved; while it is -1, insertMetaData asks the server
	 * first, and once parseGroupIdResponse sets it, later inserts reuse it without another lookup.
	 */
	private int groupId = -1;
	/**
	 * Base64 of "username:password", computed once and sent as the Basic Authorization header on
	 * every request.
	 */
	private final String encodedCredentials;

	/**
	 * Defaults of 2000 ms, read by openConnection, so the setters only affect connections opened
	 * after they are called; requestAllRecords overrides both.
	 */
	private int connectTimeoutMillis = 2000;
	private int readTimeoutMillis = 2000;
	/**
	 * Passed only to the OutputStreamDecorator that wraps the insert request body; it starts as
	 * null.
	 */
	private File debugFolder = null;

	public GeonetworkCatalogue(
			final String geonetworkBaseUrl,
			final String groupName,
			final String username,
			final String password) {
		// Only the base URL is checked; a null username or password is concatenated as the text
		// "null" into the credentials.
		if (geonetworkBaseUrl == null)
			throw new IllegalArgumentException("geonetworkBaseUrl == null");

		try {
			updateUrl = new URL(geonetworkBaseUrl + '/' + UPDATE_PATH);
			insertUrl = new URL(geonetworkBaseUrl + '/' + INSERT_PATH);
			deleteUrl = new URL(geonetworkBaseUrl + '/' + DELETE_PATH);
			infoUrl = new URL(geonetworkBaseUrl + '/' + INFO_PATH);
			searchUrl = new URL(geonetworkBaseUrl + '/' + SEARCH_PATH);
		} catch (MalformedURLException e) {
			// The cause is dropped and only its message is kept, so callers see a single unchecked
			// exception type.
			throw new IllegalArgumentException("Url is malformed: " + e.getMessage());
		}

		final String userPassword = username + ':' + password;
		// getBytes() uses the platform default charset, so non-ASCII credentials depend on that
		// setting.
		encodedCredentials = Base64.getEncoder().encodeToString(userPassword.getBytes());
		user = username;
		this.groupName = groupName;
	}

	public void setConnectTimeoutMillis(final int connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	public void setReadTimeoutMillis(final int readTimeoutMillis) {
		this.readTimeoutMillis = readTimeoutMillis;
	}

	@Override
	public void deleteMetaData(final String recordId) throws Exception {
		HttpURLConnection conn = null;
		try {
			// Sends <request><id>recordId</id></request> to the delete service.
			conn = openConnection(deleteUrl);
			final XMLStreamWriter streamWriter = XmlUtils.createStreamWriter(
					conn.getOutputStream(),
					"deleteMetaData.xml");
			try {
				streamWriter.writeStartDocument("UTF-8", "1.0");
				streamWriter.writeStartElement("request");

				streamWriter.writeStartElement("id");
				streamWriter.writeCharacters(recordId);
				streamWriter.writeEndElement();

				streamWriter.writeEndElement();
				streamWriter.writeEndDocument();
			} finally {
				// Closed before getResponseCode, which completes the request and waits for the
				// reply, so the body must be finished by then.
				streamWriter.close();
			}

			final int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// A 401 is reported as an authentication problem instead of reading the error
				// body.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new AuthenticationException(
							"Failed to delete metadata record due to authentication error! " +
									"Please check that user '" +
									user +
									"' in Harvester configuration file matches a user in the Geonetwork Administration console.");
				}
				final String error = getErrorString(conn);
				throw new IOException(
						"Error when trying to delete record: " + recordId + " from the catalogue:" + error);
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public void updateMetaData(final String recordId, final GeoNetworkMetaDataWrapper metaData)
			throws Exception {
		// Both checks run before any connection is opened, so invalid arguments never reach the
		// server.
		if (metaData == null)
			throw new IllegalArgumentException("metaData == null");
		if (recordId == null)
			throw new IllegalStateException("recordId == null");
		HttpURLConnection conn = null;
		try {
			conn = openConnection(updateUrl);

			final XMLStreamWriter streamWriter = XmlUtils.createStreamWriter(
					conn.getOutputStream(),
					"updateMetaData.xml");
			try {
				streamWriter.writeStartDocument("UTF-8", "1.0");
				streamWriter.writeStartElement("request");

				streamWriter.writeStartElement("id");
				streamWriter.writeCharacters(recordId);
				streamWriter.writeEndElement();
				// The version element is always sent as "1".
				streamWriter.writeStartElement("version");
				streamWriter.writeCharacters("1");
				streamWriter.writeEndElement();

				// Adds the data element with the serialized record inside the request element,
				// before request is closed.
				writeMetaData(streamWriter, metaData);
				streamWriter.writeEndElement();
				streamWriter.writeEndDocument();
			} finally {
				streamWriter.close();
			}
			final int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new AuthenticationException(
						"Failed to update metadata record due to authentication error! " +
								"Please check that user '" +
								user +
								"' in Harvester configuration file matches a user in the Geonetwork Administration console.");

			if (responseCode != HttpURLConnection.HTTP_OK) {
				final String error = getErrorString(conn);
				throw new IOException(
						String.format("Failed to update existing record %s: %s", recordId, error));
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public String insertMetaData(final GeoNetworkMetaDataWrapper metaData) throws Exception {
		if (metaData == null)
			throw new IllegalArgumentException("metaData == null");
		// Lazy group lookup; requestGroupId throws an IOException if no group matches, so the
		// insert fails before its own connection is opened.
		if (groupId == -1)
			requestGroupId();

		HttpURLConnection conn = null;
		try {
			conn = openConnection(insertUrl);

			// Only inserts wrap the body in OutputStreamDecorator, which also receives the debug
			// folder.
			final OutputStreamDecorator outputStreamDecorator =
					new OutputStreamDecorator(conn.getOutputStream(), debugFolder);
			final XMLStreamWriter streamWriter =
					XmlUtils.createStreamWriter(outputStreamDecorator, "addMetaData.xml");
			try {
				streamWriter.writeStartDocument("UTF-8", "1.0");
				streamWriter.writeStartElement("request");

				streamWriter.writeStartElement("group");
				// With groupId 2 this writes <group>2</group>; category and styleSheet are both
				// sent as "_none_".
				streamWriter.writeCharacters(Integer.toString(groupId));
				streamWriter.writeEndElement();
				streamWriter.writeStartElement("category");
				streamWriter.writeCharacters("_none_");
				streamWriter.writeEndElement();
				streamWriter.writeStartElement("styleSheet");
				streamWriter.writeCharacters("_none_");
				streamWriter.writeEndElement();

				writeMetaData(streamWriter, metaData);
				streamWriter.writeEndElement();
				streamWriter.writeEndDocument();
			} finally {
				streamWriter.close();
				// The decorator is closed after the stream writer, so anything the writer flushes
				// on close still passes through it.
				outputStreamDecorator.close();
			}

			final int responseCode = conn.getResponseCode();
			XMLStreamReader xmlStreamReader = null;
			try {
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						throw new AuthenticationException(
								"Failed to insert metadata record due to authentication error! " +
										"Please check that user '" +
										user +
										"' in Harvester configuration file matches a user in the Geonetwork Administration console.");

					final String error = getErrorString(conn);
					throw new IOException("Failed to add new metaData record: " + error);
				}

				// A successful reply is parsed by getRecordId, and the id the server assigned to
				// the new record is returned.
				xmlStreamReader =
						XmlUtils.createStreamReader(conn.getInputStream(), "addResponse.xml");
				return getRecordId(xmlStreamReader);
			} finally {
				if (xmlStreamReader != null)
					xmlStreamReader.close();
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * getErrorStream returns null when the server sent no error body, so the input stream is read
	 * instead; for an error status that call may itself throw an IOException, which then replaces
	 * the formatted message.
	 */
	private static String getErrorString(final HttpURLConnection conn) throws IOException {
		InputStream errorStream = conn.getErrorStream();
		if (errorStream == null)
			errorStream = conn.getInputStream();
		return IOUtils.readText(errorStream, "error.xml");
	}

	/**
	 * Expects the root element response with id as its first child element, e.g.
	 * <response><id>42</id></response> returns "42"; any other shape makes require throw an
	 * XMLStreamException.
	 */
	private static String getRecordId(final XMLStreamReader reader) throws XMLStreamException {
		reader.require(XMLStreamReader.START_DOCUMENT, null, null);

		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "response");

		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "id");
		return reader.getElementText();
	}

	/**
	 * Collects the text of every element named id at any depth, in document order; a reply without
	 * id elements gives an empty list.
	 */
	private static ArrayList<String> parseRecordIdResponse(final XMLStreamReader reader)
			throws XMLStreamException {
		final ArrayList<String> ids = new ArrayList<String>();

		while (reader.hasNext()) {

			// Events other than start tags are stepped over one at a time until the reader has no
			// more events.
			if (!reader.isStartElement()) {
				reader.next();
				continue;
			}

			final String localName = reader.getLocalName();
			if (TextUtils.equals(localName, "id")) {
				// getElementText leaves the reader on the id end tag, and nextTag then moves to
				// the next tag, skipping whitespace.
				final String id = reader.getElementText();
				ids.add(id);
				reader.nextTag();
			} else
				reader.next();
		}

		return ids;
	}

	/**
	 * Walks info/groups/group and takes the first group whose name child equals groupName, or the
	 * very first group when groupName is null. E.g. with groups id 3 named "a" and id 5 named "b"
	 * and groupName "b", the first group's name does not match, the loop moves on, and groupId
	 * becomes 5.
	 */
	private void parseGroupIdResponse(final XMLStreamReader reader)
			throws XMLStreamException, IOException {
		reader.require(XMLStreamReader.START_DOCUMENT, null, null);

		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "info");

		// skip to groups element
		reader.nextTag();
		// Accepts either a groups wrapper or a group element directly under info; if the child is
		// neither, parsing stops and the check at the end reports the failure.
		if (reader.getLocalName().equals("groups") || reader.getLocalName().equals("group")) {
			reader.nextTag(); // skip to group
			while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
				final String localName = reader.getLocalName();

				if (TextUtils.equals(localName, "group")) { // start element
					// The id is taken from the group's first attribute, whatever its name, and the
					// next element must be name or require throws.
					final String id = reader.getAttributeValue(0);
					reader.nextTag();
					reader.require(XMLStreamReader.START_ELEMENT, null, "name");
					final String name = reader.getElementText();
					if (groupName == null || groupName.equals(name)) {
						// parseInt throws a NumberFormatException if the attribute is not numeric.
						groupId = id != null ? Integer.parseInt(id) : -1;
						return;
					}
					// After a non-matching name the reader is on the name end tag, and this moves
					// to the group's next child tag or to its end tag.
					reader.nextTag();
				} else {
					// Elements other than group are skipped along with their whole content.
					CswQueryUtils.skipCurrentElement(reader, localName);
				}
				// On a group end tag the reader moves to the next sibling; the loop ends on the
				// enclosing end tag, such as </groups>.
				if (reader.getEventType() == XMLStreamReader.END_ELEMENT)
					if (reader.getLocalName().equals("group"))
						reader.nextTag(); // skip to next group
			}
		}
		// Reached when the loop ends without a match and groupId is still -1.
		if (groupId == -1)
			throw new IOException(String.format(
					"Could not find matching groupId for user '%s' and groupName '%s'! ",
					user,
					groupName));
	}

	/**
	 * Every request is a POST with a body, Basic credentials and no caching; chunked streaming
	 * with 0 uses the default chunk length, so the body is sent as it is written instead of being
	 * buffered.
	 */
	private HttpURLConnection openConnection(final URL url) throws IOException {
		// Create connection
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connectTimeoutMillis);
		conn.setReadTimeout(readTimeoutMillis);

		conn.setDoOutput(true);
		conn.setDoInput(true);
		// Redirects are not followed, so a 3xx reply reaches the caller as a non-200 code and is
		// reported as an error.
		conn.setInstanceFollowRedirects(false);

		conn.setRequestMethod("POST");

		conn.setRequestProperty("Content-Type", "application/xml");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		conn.setChunkedStreamingMode(0);
		conn.setUseCaches(false);

		return conn;
	}

	/**
	 * The record is serialized by its own writer into a string and then written as a single CDATA
	 * section, so the ISO document becomes the text content of data rather than nested elements.
	 */
	private static void writeMetaData(
			final XMLStreamWriter streamWriter,
			final GeoNetworkMetaDataWrapper metaData) throws Exception {
		// Write metaData
		streamWriter.writeStartElement("data");
		final StringWriter stringWriter = new StringWriter();
		final XMLStreamWriter xmlWriter =
				XmlUtils.createStreamWriter(stringWriter, "iso19139MetaData.xml");
		final Iso19139Serializer serializer = new Iso19139Serializer();
		serializer.serialize(metaData, xmlWriter, "metaData.xml");
		xmlWriter.flush();
		xmlWriter.close();
		streamWriter.flush();
		streamWriter.writeCData(stringWriter.toString());
		streamWriter.writeEndElement();
	}

	/**
	 * Sends <request><type>groups</type></request> to the info service and lets
	 * parseGroupIdResponse set groupId from the reply.
	 */
	protected void requestGroupId() throws IOException, XMLStreamException,
			AuthenticationException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(infoUrl);

			final XMLStreamWriter streamWriter = XmlUtils.createStreamWriter(
					conn.getOutputStream(),
					"groupIdRequest.xml");
			try {
				streamWriter.writeStartDocument("UTF-8", "1.0");
				streamWriter.writeStartElement("request");
				streamWriter.writeStartElement("type");
				streamWriter.writeCharacters("groups");
				streamWriter.writeEndElement();
				streamWriter.writeEndElement();
				streamWriter.writeEndDocument();
			} finally {
				streamWriter.close();
			}

			final int responseCode = conn.getResponseCode();
			XMLStreamReader xmlStreamReader = null;
			try {
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						throw new AuthenticationException(
								"Failed to get groupId due to authentication error! " +
										"Please check that user '" +
										user +
										"' in Harvester configuration file matches a user in the Geonetwork Administration console.");

					final String error = getErrorString(conn);
					throw new IOException("Failed to get groupId: " + error);
				}

				xmlStreamReader =
						XmlUtils.createStreamReader(conn.getInputStream(), "groupIdResponse.xml");
				parseGroupIdResponse(xmlStreamReader);
			} finally {
				if (xmlStreamReader != null)
					xmlStreamReader.close();
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Searches with hitsPerPage set to Integer.MAX_VALUE (2147483647) so that all records come
	 * back in one reply, then returns the id of each.
	 */
	public ArrayList<String> requestAllRecords() throws IOException, XMLStreamException,
	AuthenticationException {

		ArrayList<String> list = null;
		HttpURLConnection conn = null;
		try {

			conn = openConnection(searchUrl);

			conn.setRequestMethod("POST");
			// Raised to 1000000 ms, about 16.7 minutes, overriding the configured timeouts; this
			// works because it runs before getOutputStream connects.
			conn.setConnectTimeout(1000000);
			conn.setReadTimeout(1000000);
			final XMLStreamWriter streamWriter = XmlUtils.createStreamWriter(
					conn.getOutputStream(),
					"allRecords");
			try {
				streamWriter.writeStartDocument("UTF-8", "1.0");
				streamWriter.writeStartElement("request");
				streamWriter.writeStartElement("hitsPerPage");
				streamWriter.writeCharacters(Integer.toString(Integer.MAX_VALUE));
				streamWriter.writeEndElement();
				streamWriter.writeEndElement();
				streamWriter.writeEndDocument();
			} finally {
				streamWriter.close();
			}

			final int responseCode = conn.getResponseCode();
			XMLStreamReader xmlStreamReader = null;
			try {
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						throw new AuthenticationException(
								"Failed to get all record ids due to authentication error! " +
										"Please check that user '" +
										user +
										"' in Harvester configuration file matches a user in the Geonetwork Administration console.");

					final String error = getErrorString(conn);
					throw new IOException("Failed to get all record ids: " + error);
				}

				xmlStreamReader =
						XmlUtils.createStreamReader(conn.getInputStream(), "groupIdResponse.xml");
				list = parseRecordIdResponse(xmlStreamReader);
			} finally {
				if (xmlStreamReader != null)
					xmlStreamReader.close();
			}
		} catch (final Exception e) {
			// Any failure is logged and rethrown, so list is returned only after a successful
			// parse.
			log.error(e);
			throw e;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return list;
	}

}
