/*
 * Sends CSW GetRecords queries to one catalogue URL over HTTP POST with Basic authentication, and
 * turns the answers into download URLs, periods, sizes, record counts or location/parameter maps.
 * Each public method builds a fresh CswArchiveQuery with a page size and a metadata type, then
 * hands it to a private helper that reads one value out of a CswResponse. Every helper goes
 * through getMetaDataFromArchive, which keeps posting batches, each on a new connection, until the
 * query reports no more records. The URL, credentials, timeout and message directory are shared by
 * all calls, so setTimeOut and setMessagesOutputDirectory only affect requests made after them.
 */
package nl.ixvodex.archive.csw.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;

import org.apache.log4j.Logger;

public class CswArchiveClient {
	private static final Logger log = Logger.getLogger(CswArchiveClient.class.getName());

	/**
	 * Base64 form of "username:password", computed once in the constructor and sent as the Basic
	 * Authorization header on every connection.
	 */
	private final String encodedCredentials;
	private URL cswUrl;
	/**
	 * Stays null until setMessagesOutputDirectory is called; it is passed to the stream decorators
	 * of every request and response.
	 */
	private File writeMessagesToDirectory = null;
	/**
	 * Page size given to every query built here, except the record count, which asks for 1.
	 */
	private int maxRecords = 500;
	/**
	 * Milliseconds, used as both connect and read timeout, so 100000 allows 100 seconds for each.
	 */
	private int timeOut = 100000;
	private String user;
	private String password;
	/**
	 * Only connections opened after this call use the new value, because each batch opens its own
	 * connection.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * A null or malformed path fails at once with IllegalArgumentException. A null username or
	 * password is not rejected and is joined into the credentials as the text "null".
	 */
	public CswArchiveClient(final String cswUrlPath, String username, String password) {
		if (cswUrlPath == null) {
			throw new IllegalArgumentException("cswUrl == null");
		}
		try {
			this.cswUrl = new URL(cswUrlPath);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Path to CSW server is malformed: " + e.getMessage());
		}
		this.user = username;
		this.password = password;
		String userPassword = username + ':' + password;
		this.encodedCredentials = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
	}

	/**
	 * Missing directories are created with their parents. If creation fails,
	 * IllegalArgumentException is thrown and the previous directory is still replaced by the new
	 * path.
	 */
	public void setMessagesOutputDirectory(String path){
		writeMessagesToDirectory = new File(path);
		File debugDir = new File(path);
		if (!debugDir.exists()) {
			if (!debugDir.mkdirs()) {
				throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + path);
			}
		}
		writeMessagesToDirectory = debugDir;
	}

	public URL[] getRatingCurves(String areaId) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.ratingcurves.toString());
		return  getMetaDataUrls(query);
	}

    public Map<String, Set<String>> getLocationsAndParameters(String areaId, long startTime, long endTime) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.observed.toString());
		query.setSearchPeriod(new Period(startTime, endTime));
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.KEYWORDS);
		return  getLocationsAndParameters(query);
    }

	/**
	 * Only observed and externalForecast queries ask the catalogue to return time series; other
	 * types are queried without that flag.
	 */
	public URL[] getURLsFromCatalogue(String areaId, MetaDataTypes dataType, long startTime, long endTime){
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		if((dataType == MetaDataTypes.observed || dataType == MetaDataTypes.externalForecast )){
			query.setReturnTimeSeries(true);
		}
		query.setAreaIds(new String[]{areaId});
		query.setType(dataType.toString());
		query.setSearchPeriod(new Period(startTime, endTime));
		return getMetaDataUrls(query);
	}

	public URL[] getForecasterNotes(String areaId, long startTime, long endTime) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.forecasterNotes.toString());
		query.setSearchPeriod(new Period(startTime, endTime));
		return getMetaDataUrls(query);
	}

	/**
	 * The single area id and the single threshold crossing id are each wrapped in a one-element
	 * array. The PERIOD filter makes the response carry the periods returned here.
	 */
	public Period[] getThresholdPeriods(String areaId, String thresholdCrossing, long startTime, long endTime){
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setThresholdCrossingIds(new String[]{thresholdCrossing});
		query.setType(MetaDataTypes.observed.toString());
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.PERIOD);
		query.setSearchPeriod(new Period(startTime, endTime));
		return getPeriodsInWhichThresholdIsCrossed(query);
	}

	/**
	 * Modifiers, reports, states and simulated_time_series are searched as the simulated type with
	 * one result flag set. For example, reports gives type simulated with flags (false, false,
	 * false, true) in the order time series, states, modifiers, reports. Any other type is
	 * searched as itself with time series returned.
	 */
	public CswResponse getDataSetsFromArchive(ArrayList<Box<String, String>> locationsAndParameters,	Period period, MetaDataTypes metaDataType, String areaId, String sourceId){
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		boolean requestPartOfSimulatedDataSet =  metaDataType == MetaDataTypes.modifiers ||
												 metaDataType == MetaDataTypes.reports||
												 metaDataType == MetaDataTypes.states ||
												 metaDataType == MetaDataTypes.simulated_time_series;
		if(requestPartOfSimulatedDataSet){
			query.setType(MetaDataTypes.simulated.toString());
			boolean timeseries = metaDataType == MetaDataTypes.simulated_time_series;
			boolean reports = metaDataType == MetaDataTypes.reports;
			boolean states = metaDataType == MetaDataTypes.states;
			boolean modifiers = metaDataType == MetaDataTypes.modifiers;
			query.setSimulationResultTypes(timeseries,states,modifiers,reports);
		}else {
			query.setType(metaDataType.toString());
			query.setReturnTimeSeries(true);
		}
		query.setSourceId(sourceId);
		query.setSearchPeriod(period);
		// A null list or area id leaves that filter off the query instead of failing.
		if(locationsAndParameters != null){
			query.setLocationsAndParameters(locationsAndParameters);
		}
		if(areaId != null){
			query.setAreaIds(new String[]{areaId});
		}
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.URL);
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.PERIOD);
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.KEYWORDS);
		// Records must match every requested location and parameter pair, not just one of them.
		query.setMatchAllRequestedLocationsAndParameters(true);
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);
		return cswResponse;
	}

	public URL[] getMetaDataObservedTimeSeries(ArrayList<Box<String, String>> locationsAndParameters,
											   Period period) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setType(MetaDataTypes.observed.toString());
		query.setSearchPeriod(period);
		query.setReturnTimeSeries(true);
		query.setLocationsAndParameters(locationsAndParameters);
		return getMetaDataUrls(query);
	}

	public URL[] getMetaDataObservedTimeSeries(Event event) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{event.getAreaId()});
		query.setType(MetaDataTypes.observed.toString());
		query.setSearchPeriod(new Period(event.getStartTime(), event.getEndTime()));
		query.setReturnTimeSeries(true);
		return getMetaDataUrls(query);
	}

	public URL[] getMetaDataExternalForecastTimeSeries(String areaId, long startTime, long endTime) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.externalForecast.toString());
		query.setSearchPeriod(new Period(startTime, endTime));
		query.setReturnTimeSeries(true);
		return getMetaDataUrls(query);
	}

	public URL[] getMetaDataExternalForecastTimeSeries(Event event) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{event.getAreaId()});
		query.setType(MetaDataTypes.externalForecast.toString());
		query.setSearchPeriod(new Period(event.getStartTime(), event.getEndTime()));
		query.setReturnTimeSeries(true);
		return getMetaDataUrls(query);
	}

	public URL[] readForecasts(String areaId, long startTime, long endTime,
			boolean timeSeries, boolean states, boolean modifiers, boolean reports) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.simulated.toString());
		query.setSimulationResultTypes(timeSeries,states,modifiers,reports);
		query.setSearchPeriod(new Period(startTime, endTime));
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.TRANSFER_OPTIONS);
		return getMetaDataUrls(query);
	}

	/**
	 * Sets result type "hits" with a page size of 1. readResponseFromCatalogue stops after the
	 * first answer in hits mode, so this costs one round trip.
	 */
	public int getRecordCount() {
		CswArchiveQuery query = new CswArchiveQuery(1);
		query.setResultType("hits");
		return getRecordCount(query);
	}

	public float getTotalSize(String areaId, MetaDataTypes dataType, long startTime, long endTime) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(dataType.toString());
		query.setSearchPeriod(new Period(startTime,endTime));
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.TRANSFER_OPTIONS);
		query.setReturnTimeSeries(true);
		return getFileSize(query);
	}

	public float getSizeSimulatedTimeSeries(String areaId, long startTime, long endTime) {
		CswArchiveQuery query = new CswArchiveQuery(maxRecords);
		query.setAreaIds(new String[]{areaId});
		query.setType(MetaDataTypes.simulated.toString());
		query.setSimulationResultTypes(true,false,false,false);
		query.setSearchPeriod(new Period(startTime, endTime));
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.TRANSFER_OPTIONS);
		return getFileSize(query);
	}

	/**
	 * These private helpers all follow the same pattern: run the whole paged query into a new
	 * CswResponse, then return one value from it.
	 */
	private int getRecordCount(CswArchiveQuery query) {
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);
		return cswResponse.getNrOfRecordMatched();
	}

	private float getFileSize(CswArchiveQuery query) {
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);
		return cswResponse.getSizeResponse();
	}

	private Map<String, Set<String>> getLocationsAndParameters(CswArchiveQuery query) {
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);
		return cswResponse.getParametersAndLocations();
	}

	private Period[] getPeriodsInWhichThresholdIsCrossed(CswArchiveQuery query) {
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);
		return cswResponse.getPeriods();
	}

	/**
	 * The URL filter is added here, so every caller of this method receives URLs whatever filters
	 * it set.
	 */
	private URL[] getMetaDataUrls(CswArchiveQuery query) {
		query.addResponseFilter(CswArchiveQuery.ResponseFilter.URL);
		CswResponse cswResponse = new CswResponse();
		getMetaDataFromArchive(query, cswResponse);

		String[] urlsText = cswResponse.getDownloadUrls();

		// A text that is not a valid URL is logged and left out.
		ArrayList<URL> urls = new ArrayList<URL>(urlsText.length);
		for (int i = 0; i < urlsText.length; i++) {
			try {
				urls.add(new URL(urlsText[i]));
			} catch (MalformedURLException e) {
				log.warn(String.format("Url is not valid %s: %s", urlsText[i], e.getMessage()));
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	/**
	 * An IO or XML error ends the loop without rethrowing, so the caller gets whatever earlier
	 * batches already put into cswResponse.
	 */
	private void getMetaDataFromArchive(CswArchiveQuery query, CswResponse cswResponse) {
		boolean finished = false;

		// Request batches until the query reports that no more records are available
		while (!finished) {
			try {
				finished = getMetaDataBatchFromArchive(query, cswResponse);
			} catch (IOException | XMLStreamException e) {
				log.error("Error while reading metadata from archive:" + e.getMessage(), e);
				return;
			}
		}
	}

	/**
	 * The request must be written before the response is read, because writeRequestToCatalogue
	 * also checks the status code and throws on failure.
	 */
	private boolean getMetaDataBatchFromArchive(CswArchiveQuery query, CswResponse cswResponse) throws IOException, XMLStreamException {
		HttpURLConnection conn = getHttpURLConnection();
		writeRequestToCatalogue(conn, query);
		return readResponseFromCatalogue(conn, query, cswResponse);
	}

	private boolean readResponseFromCatalogue(HttpURLConnection conn, CswArchiveQuery query, CswResponse cswResponse) throws IOException, XMLStreamException {
		try {
			// The decorator gets the message directory, which may be null, along with the raw
			// response stream.
			InputStream inputStream = new InputStreamDecorator(conn.getInputStream(),writeMessagesToDirectory);
			XMLStreamReader xmlStreamReader = XmlUtils.createStreamReader(inputStream, "md_metadata.xml");
			try
			{
				query.parseGetRecordsResponse(xmlStreamReader,cswResponse);
			}
			catch (Exception e){
				log.error("Error when trying to parse the csw response",e);
				return true;
			}
			finally
			{
				xmlStreamReader.close();
				inputStream.close();
			}

			// In hits mode one answer is always enough, even if the query says more records exist.
			if(!query.hasMoreRecords() || TextUtils.equals("hits",query.getResultType())){
				return true;
			}
		} finally {
			// The connection is dropped in every case, including exceptions, because the next
			// batch opens a new one.
			conn.disconnect();
		}
		// Reached only when more records remain, which tells getMetaDataFromArchive to request
		// another batch.
		return false;
	}

	private void writeRequestToCatalogue(HttpURLConnection conn, CswArchiveQuery query) throws IOException, XMLStreamException {
		OutputStream outputStream = new OutputStreamDecorator(conn.getOutputStream(), writeMessagesToDirectory);
		XMLStreamWriter streamWriter = XmlUtils.createStreamWriter(outputStream, "getRecords.xml");
		try
		{
			// Errors while writing the query are only logged. The request is still sent, and the
			// status code below decides whether the batch fails.
			query.writeGetRecordsQuery(streamWriter);
		}
		catch (Exception e){
			log.error(e);
		}
		finally {
			streamWriter.close();
			outputStream.close();
		}
		// Reading the response code completes the POST and waits for the server's answer.
		int responseCode = conn.getResponseCode();
		// A 401 means the credentials were rejected. Only the user name is logged, and the batch
		// fails with IOException.
		if(responseCode == 401)
		{
			log.error("Invalid username or password");
			log.error("Trying to login with user:" + user);
			throw new IOException("Error when trying to login to geonetwork");
		}
		else if (responseCode != HttpURLConnection.HTTP_OK) {
			String errorMessage = getErrorMessage(conn);
			throw new IOException(
					String.format("Invalid response code %d: %s.", responseCode, errorMessage));
		}
	}

	private HttpURLConnection getHttpURLConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) cswUrl.openConnection();
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// Redirects are not followed, so a 3xx answer becomes a failed batch rather than a request
		// to another address.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/xml");
		conn.setRequestProperty("charset", "utf-8");
		// Credentials go on every request, because each batch uses a new connection with no
		// session.
		conn.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		return conn;
	}

	/**
	 * Tries the error stream first, then the normal input stream, and falls back to the HTTP
	 * status message when neither gives a body.
	 */
	private static String getErrorMessage(HttpURLConnection conn) throws IOException {
		InputStream stream = conn.getErrorStream();
		if (stream == null)
			try
			{
				stream = conn.getInputStream();
			}
			catch (IOException ignored) {
			}

		if (stream == null)
			return conn.getResponseMessage();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(255);
		byte[] contents = new byte[1024];
		int bytesRead;
		// The whole body is read until end of stream in 1024-byte chunks and decoded with the
		// platform default charset.
		while ((bytesRead = stream.read(contents)) != -1)
			buffer.write(contents, 0, bytesRead);
		return buffer.toString();
	}
}
