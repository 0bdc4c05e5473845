/*
 * Builds a CSW GetRecords request from search settings and reads the paged response back into a
 * CswResponse. Setters collect the criteria. writeGetRecordsQuery writes the requested element
 * names and, when any criterion is set, a constraint that ANDs keyword equality tests, a period
 * and an extent. parseGetRecordsResponse reads the SearchResults header to update nextRecord and
 * numberOfRecordsMatched, then walks each MD_Metadata record and passes periods, URLs, keywords
 * and transfer options with sizes to the response. A caller writes a query, parses its response
 * and repeats while hasMoreRecords is true; the same instance carries the paging state between
 * rounds.
 */
package nl.ixvodex.archive.csw.client;

import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

public class CswArchiveQuery {

    /**
     * Each constant selects one metadata path that addResponseFilterToQuery writes as an
     * ElementName item, limiting which parts of each record the server returns.
     */
    public static enum ResponseFilter{
        TRANSFER_OPTIONS,
        KEYWORDS,
        URL,
        PERIOD
    }

    /**
     * Each Box holds a location in object0 and a parameter in object1;
     * addLocationsAndParameterFilter turns every pair into one header keyword test.
     */
    private ArrayList<Box<String, String>> locationsAndParameters = new ArrayList<Box<String, String>>();

    private Period searchPeriod = null;

    private GeoMultiPoint searchExtent = null;

    private String[] areaIds = null;

    private String sourceId = null;

    private String[] thresholdCrossingIds = null;

    /**
     * Parallel to timeSeriesLocations: writeFilter reads the locations at the same index as each
     * parameter, so the two lists must stay the same length.
     */
    private ArrayList<String> timeSeriesParameters;

    private ArrayList<String[]> timeSeriesLocations;

    private boolean returnTimeSeries = false;

    private boolean returnStates = false;

    private boolean returnModifiers = false;

    private boolean returnReports = false;

    private ArrayList<ResponseFilter> responseFilters = new ArrayList<ResponseFilter>();

    private boolean matchAllRequestedLocationsAndParameters = false;

    /**
     * One-based start position sent with each request and replaced from each response; 0 marks
     * that paging has ended.
     */
    private int nextRecord;

    private int maxRecords;

    private int numberOfRecordsMatched;

    private String type = null;

    private String resultType = null;

    /**
     * Daily steps in GMT, used by setSearchPeriod to widen the period to whole days.
     */
    private TimeStep timeStep = SimpleEquidistantTimeStep.DAY.forTimeZone(TimeZone.getTimeZone("GMT"));

    public CswArchiveQuery(int maxRecords) {
        super();
        timeSeriesParameters = new ArrayList<String>();
        timeSeriesLocations = new ArrayList<String[]>();
        // Non-positive page sizes fall back to 50; for example 0 gives 50 and 20 stays 20.
        if ( maxRecords>0){
            this.maxRecords = maxRecords;
        }
        else{
           this.maxRecords = 50;
        }
                
        numberOfRecordsMatched = 0;
        // Paging starts at the first record, so hasMoreRecords is false until a response has set
        // numberOfRecordsMatched.
        nextRecord = 1;
    }

    public void setMatchAllRequestedLocationsAndParameters(boolean matchAllRequestedLocationsAndParameters) {
        this.matchAllRequestedLocationsAndParameters = matchAllRequestedLocationsAndParameters;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setLocationsAndParameters(ArrayList<Box<String, String>> locationsAndParameters) {
        this.locationsAndParameters = locationsAndParameters;
    }

    /**
     * Start and end are widened to whole days; the unbounded period is kept as it is, so no period filter is written.
     */
    public void setSearchPeriod(Period searchPeriod) {
        long start = timeStep.previousTime(searchPeriod.getStartTime());
        long end = timeStep.nextTime(searchPeriod.getEndTime());
        this.searchPeriod = searchPeriod == Period.ANY_TIME ? searchPeriod : new Period(start, end);
    }

    public void setSimulationResultTypes(boolean timeseries, boolean states, boolean modifiers, boolean reports) {
        this.returnTimeSeries = timeseries;
        this.returnStates = states;
        this.returnReports = reports;
        this.returnModifiers = modifiers;
    }

    public void addResponseFilter(ResponseFilter responseFilter) {
        responseFilters.add(responseFilter);
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setAreaIds(String[] areaIds) {
        this.areaIds = areaIds;
    }

    public void setThresholdCrossingIds(String[] thresholdCrossingIds) {
        this.thresholdCrossingIds = thresholdCrossingIds;
    }

    private boolean hasFilterOptions() {
        // When this is false writeGetRecordsQuery writes no Constraint at all, so the server
        // applies no filter; the matchAll flag and response filters do not count as criteria.
        return searchPeriod != null || searchExtent != null || (areaIds != null && areaIds.length > 0) || (thresholdCrossingIds != null && thresholdCrossingIds.length > 0) || !timeSeriesParameters.isEmpty()
                || sourceId != null || type != null || !locationsAndParameters.isEmpty();
    }

    public void setType( String type){
        this.type = type;       
    }

    protected void writeGetRecordsQuery(XMLStreamWriter stax) throws XMLStreamException {
        // The result type defaults to "results", and the start position is the nextRecord left by
        // the previous parse, which is how repeated calls page forward.
        CswQueryUtils.startGetRecords(stax, nextRecord,maxRecords,resultType!=null?resultType:"results");
        CswQueryUtils.startQuery(stax, CswQueryUtils.ElementNameStrategy.GEONETWORK26);
        // Element name items are written before the constraint, in the order they were added;
        // adding the same filter twice writes it twice.
        for (ResponseFilter responseFilter : responseFilters) {
            addResponseFilterToQuery(stax, responseFilter);
        }
        if (hasFilterOptions()) {
            CswQueryUtils.startConstraint(stax);
            writeFilter(stax);
            CswQueryUtils.endConstraint(stax);
        }
        CswQueryUtils.endQuery(stax);
        CswQueryUtils.endGetRecords(stax);
    }

    private static void addResponseFilterToQuery(XMLStreamWriter stax, ResponseFilter responseFilter) throws XMLStreamException {
        // A null entry is skipped, so no empty element name is written.
        if (responseFilter != null) {
            String element = null;
            switch (responseFilter) {
                case TRANSFER_OPTIONS:
                    element = "/gmd:MD_Metadata/gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions";
                    break;
                case KEYWORDS:
                    element = "/gmd:MD_Metadata/gmd:identificationInfo/gmd:MD_DataIdentification/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword/gco:CharacterString";
                    break;
                case URL:
                    element = "/gmd:MD_Metadata/gmd:distributionInfo/gmd:MD_Distribution/gmd:transferOptions/gmd:MD_DigitalTransferOptions";
                    break;
                case PERIOD:
                    element = "/gmd:MD_Metadata/gmd:identificationInfo/gmd:MD_DataIdentification/gmd:extent/gmd:EX_Extent/gmd:temporalElement/gmd:EX_TemporalExtent/gmd:extent/gml:TimePeriod";
                    break;
            }
            CswQueryUtils.addElementNameItem(stax, element);
        }
    }

    private void writeFilter(XMLStreamWriter  stax) throws XMLStreamException {
        // Every criterion below is one child of a single And, so a record must satisfy all of
        // them; each test compares the "keyword" property with a "name=value" string.
        CswQueryUtils.startFilter(stax);
        CswQueryUtils.startAnd(stax);

        // Add area IDs
        if (areaIds != null && areaIds.length > 0) {
            // A single id is written bare, while several are grouped in an Or; for example
            // {"a","b"} gives Or(areaId=a, areaId=b) and a record with either keyword passes.
            if (areaIds.length > 1) {
                CswQueryUtils.startOr(stax);
            }
            for (String areaId : areaIds) {
                String value = "areaId=" + areaId;
                CswQueryUtils.addPropertyIsEqualTo(stax, "keyword", value);
            }
            if (areaIds.length > 1) {
                CswQueryUtils.endOr(stax);
            }
        }
        
         if(sourceId!=null){
             CswQueryUtils.startAnd(stax);
             String value = "sourceId=" + sourceId;
             CswQueryUtils.addPropertyIsEqualTo(stax, "keyword", value);
             CswQueryUtils.endAnd(stax);
         }
         
        // Add time period
        if (searchPeriod != null && searchPeriod != Period.ANY_TIME && searchPeriod != Period.NEVER) {
            CswQueryUtils.addSearchPeriod(stax, searchPeriod.getStartTime(), searchPeriod.getEndTime());
        }

        addLocationsAndParameterFilter(stax);

        if (searchExtent != null) {
            CswQueryUtils.addSearchExtent(stax, searchExtent);
        }

        // Same pattern as the area ids: one id bare, several grouped in an Or so any one of them
        // can match.
        if (thresholdCrossingIds != null && thresholdCrossingIds.length > 0) {
            if (thresholdCrossingIds.length > 1) {
                CswQueryUtils.startOr(stax);
            }
            for (String thresholdCrossingId : thresholdCrossingIds) {
                String value = "thresholdCrossing=" + thresholdCrossingId;
                CswQueryUtils.addPropertyIsEqualTo(stax, "keyword", value);
            }
            if (thresholdCrossingIds.length > 1) {
                CswQueryUtils.endOr(stax);
            }
        }

        // Add timeseriesIds
        for (int i = 0; i < timeSeriesParameters.size(); i++) {
            // Each parameter at index i is paired with every location in the array at the same
            // index; parameter P with locations {L1, L2} yields header=P;L1 and header=P;L2.
            String[] loc = timeSeriesLocations.get(i);
            for (int j = 0; j < loc.length; j++) {
                String param = timeSeriesParameters.get(i);
                String location = loc[j];
                String value = "header=" + param + ';' + location;
                // The Or is opened and closed around each single keyword test, as soon as there is
                // more than one parameter or location.
                boolean openOr = timeSeriesParameters.size() > 1 || loc.length > 1;
                if (openOr) {
                    CswQueryUtils.startOr(stax);
                }
                CswQueryUtils.addPropertyIsEqualTo(stax, "keyword", value);
                if (openOr) {
                    CswQueryUtils.endOr(stax);
                }
            }
        }
   
        if(type!=null){
            String value ="type="+type;
            CswQueryUtils.addPropertyIsEqualTo(stax,"keyword", value);    
        }
        CswQueryUtils.endAnd(stax);
        CswQueryUtils.endFilter(stax);
    }

    private void addLocationsAndParameterFilter( XMLStreamWriter stax) throws XMLStreamException {
        // With zero pairs nothing is written, and one pair is written without a wrapper. With
        // several, the matchAll flag chooses And, which requires every pair, or Or, which requires
        // any.
        if (locationsAndParameters.size() > 1) {
            if (matchAllRequestedLocationsAndParameters) {
                CswQueryUtils.startAnd(stax);
            } else {
                CswQueryUtils.startOr(stax);
            }
        }
        for (int i = 0; i < locationsAndParameters.size(); i++) {
            String param = locationsAndParameters.get(i).getObject1();
            // object0 is the location and object1 the parameter, so Box("L1","P1") gives
            // "header=P1;L1", the same parameter-first order used in writeFilter.
            String location = locationsAndParameters.get(i).getObject0();
            String value = "header=" + param + ';' + location;
            CswQueryUtils.addPropertyIsEqualTo(stax, "keyword", value);
        }
        if (locationsAndParameters.size() > 1) {
            if (matchAllRequestedLocationsAndParameters) {
                CswQueryUtils.endAnd(stax);
            } else {
                CswQueryUtils.endOr(stax);
            }
        }
    }

    protected void parseGetRecordsResponse( XMLStreamReader stax, CswResponse cswResponse) throws XMLStreamException {
        // The reader must be at the very start of the document; each require throws
        // XMLStreamException if the layout differs.
        stax.require(XMLStreamConstants.START_DOCUMENT, null, null);
        stax.nextTag();
        stax.require(XMLStreamConstants.START_ELEMENT, null, "GetRecordsResponse");
        stax.nextTag();
        String tag = null;
        // Iterates over the children of GetRecordsResponse and then of SearchResults, stopping at
        // the first end tag, which the checks below expect to close SearchResults.
        while (stax.getEventType() != XMLStreamConstants.END_ELEMENT) {
            tag = stax.getLocalName();
            if (TextUtils.equals(tag, "SearchResults")) {
                // The attributes are parsed with Integer.parseInt, so a missing or non-numeric
                // value throws instead of being treated as zero.
                numberOfRecordsMatched = Integer.parseInt(stax.getAttributeValue(null, "numberOfRecordsMatched"));
                cswResponse.setNrOfRecordMatched(numberOfRecordsMatched);
                int numberOfRecordsReturned = Integer.parseInt(stax.getAttributeValue(null, "numberOfRecordsReturned"));
                int startPosition = nextRecord;
                nextRecord = Integer.parseInt(stax.getAttributeValue(null, "nextRecord"));
                // Example: a request from 51 answered with nextRecord 101 keeps paging, while an
                // answer of 51 or 0 sets 0 and hasMoreRecords becomes false.
                if (nextRecord <= startPosition) nextRecord = 0; // a server that does not advance ends the paging
                // An empty page returns right away, before the end-tag checks and before
                // cswResponse.close() is called.
                if (numberOfRecordsReturned == 0) {
                    return;
                }
                stax.nextTag();
                continue;
            }
            if (TextUtils.equals(tag, "MD_Metadata")) {
                // Tells the response that the values added next belong to a new record.
                cswResponse.startParsingNextMetaDataRecord();
                stax.nextTag();
                // Child elements are dispatched by local name; each branch must leave the reader
                // on the next sibling's start tag or on the record's end tag, or the loop loses
                // its place.
                while (stax.getEventType() != XMLStreamConstants.END_ELEMENT) {
                    tag = stax.getLocalName();
                    switch (tag) {
                        case "TimePeriod":
                            Period period = parseTimePeriod(stax);
                            // NEVER is the value parseTimePeriod returns for an unreadable date,
                            // so such periods are dropped.
                            if (period != Period.NEVER) {
                                cswResponse.addPeriod(period);
                            }
                            break;
                        case "URL":
                            String url = CswQueryUtils.getElementValue(stax, "URL");
                            // indexOf must be above 0, so the marker has to appear after the start
                            // of the URL; a URL that begins with "/fileServer/" or lacks it is
                            // dropped.
                            if (url.indexOf("/fileServer/") > 0) { // only file server urls are accepted
                                cswResponse.addUrl(url);
                            }
                            break;
                        case "MD_DigitalTransferOptions":
                            parseDigitalTransferOptions(stax, cswResponse);
                            break;
                        case "CharacterString":
                            // Consumes a run of sibling CharacterString elements. getElementText
                            // stops on each end tag, and nextTag then moves to the next sibling or
                            // to the enclosing end tag that ends the run.
                            while (stax.isStartElement() && TextUtils.equals(stax.getLocalName(), "CharacterString")) {
                                String keyWord  = stax.getElementText();
                                cswResponse.addKeyWord(keyWord);
                                searchForLocationsAndParameters(cswResponse, keyWord);
                                stax.nextTag();
                            }

                            break;
                        default:
                            CswQueryUtils.skipCurrentElement(stax, tag);
                    }
                }
                // Steps past the MD_Metadata end tag onto the next record or the SearchResults end
                // tag.
                stax.nextTag();
                continue;
            }
            CswQueryUtils.skipCurrentElement(stax, tag);
        }

        stax.require(XMLStreamConstants.END_ELEMENT, null, "SearchResults");
        stax.nextTag();
        stax.require(XMLStreamConstants.END_ELEMENT, null, "GetRecordsResponse");
        stax.next();
        stax.require(XMLStreamConstants.END_DOCUMENT, null, null);
 
        cswResponse.close();
    }

    private static Period parseTimePeriod(XMLStreamReader stax) throws XMLStreamException {
        // Moves to the first child of TimePeriod and reads its text as the start; the second child
        // is read as the end.
        stax.nextTag();
        String startTimeText = stax.getElementText();
        long startTime = CswQueryUtils.parseDateString(startTimeText);
        // Long.MIN_VALUE is the value parseDateString gives for text it cannot read; the rest of
        // the element is then skipped and NEVER is returned.
        if (startTime == Long.MIN_VALUE ) {
            return skipTimePeriod(stax);
        }
        stax.nextTag();
        String endTimeText = stax.getElementText();
        long endTime = CswQueryUtils.parseDateString(endTimeText);
        if (endTime == Long.MIN_VALUE ) {
            return skipTimePeriod(stax);
        }
        // The first step reaches the TimePeriod end tag and the second moves past it, leaving the
        // reader where skipTimePeriod would also leave it.
        stax.nextTag();
        stax.nextTag();
        return new Period(startTime, endTime);
    }

    private static Period skipTimePeriod(XMLStreamReader stax) throws XMLStreamException {
        while (!stax.isEndElement() || !stax.getLocalName().equals("TimePeriod")) stax.next();
        stax.nextTag();
        return Period.NEVER;
    }

    private static void searchForLocationsAndParameters(CswResponse cswResponse, String keyWord) {
    }

    private void parseDigitalTransferOptions(XMLStreamReader stax, CswResponse cswResponse) throws XMLStreamException {
        // The helpers below are chained in a fixed order: unitsOfDistribution, transferSize,
        // onLine, CI_OnlineResource and linkage, then optional protocol, name and description.
        // Each helper must leave the reader on the start tag the next require expects.
        stax.require(XMLStreamConstants.START_ELEMENT, null, "MD_DigitalTransferOptions");
        stax.nextTag();
        String suffix = parseUnitsOfDistribution(stax);
        float transferSize = parseTransferSize(stax);
        float sizeBytes = getSizeBytes(suffix, transferSize);
        stax.require(XMLStreamConstants.START_ELEMENT, null, "onLine");
        stax.nextTag();
        stax.require(XMLStreamConstants.START_ELEMENT, null, "CI_OnlineResource");
        stax.nextTag();
        String url = parseLinkage(stax);
        if (stax.getLocalName().equals("protocol")) {
            CswQueryUtils.skipCurrentElement(stax, stax.getLocalName());
        }
        if (stax.getLocalName().equals("name")) {
            CswQueryUtils.skipCurrentElement(stax, stax.getLocalName());
        }
        String description = null;
        if (stax.getLocalName().equals("description")) {            
            description = parseDescription(stax);
        }
        stax.nextTag();
        stax.nextTag();
        // Any other layout of the transfer options throws here instead of shifting the parse.
        stax.require(XMLStreamConstants.END_ELEMENT, null, "MD_DigitalTransferOptions");
        stax.nextTag();
        // URL and size are added together or not at all, so the two lists in the response stay
        // paired.
        if(checkIfRequested(description)){
           cswResponse.addUrl(url);
           cswResponse.addSize(sizeBytes);
        }
       
    }
    
    public void setReturnTimeSeries(boolean returnTimeSeries) {
        this.returnTimeSeries = returnTimeSeries;
    }

    private boolean checkIfRequested(String description) {
        // A missing description counts as requested. A description that is not a ResourceType name
        // is rejected. Known types follow the matching flag, and any other known type is accepted.
        if ( description == null ){
            return true;
        }
        ResourceType resourceType;
        try{ 
            resourceType = ResourceType.valueOf(description);
        }
        catch(IllegalArgumentException e){
            return false;
        }
        if (ResourceType.timeseries_grid == resourceType){
            return returnTimeSeries;
        }
        else if (ResourceType.timeseries_scalar == resourceType ) {
            return returnTimeSeries;
        } 
        else if (ResourceType.state == resourceType){
            return returnStates;
        }
        else if(ResourceType.modifier == resourceType){
            return returnModifiers;
        }
        else if(ResourceType.report == resourceType){
            return returnReports;
        }
        else{
            return true;
        }
               
    }

    private static float getSizeBytes(String suffix, float size) {
        // The suffix is matched ignoring case, with 1024 as the factor; for example "MB" with 2.5
        // gives 2621440 and "kb" with 3 gives 3072. Any other suffix, null included, leaves the
        // value unchanged.
        if ("KB".equalsIgnoreCase(suffix)) {
            return size * 1024;
        }
        if ("MB".equalsIgnoreCase(suffix)) {
            return size * 1024 * 1024;
        }
        return size;
    }

    private static String parseDescription(XMLStreamReader stax) throws XMLStreamException{
        stax.require(XMLStreamConstants.START_ELEMENT, null, "description");
        stax.nextTag();
        // Reads the CharacterString child, then steps on so the reader reaches the next element
        // for parseDigitalTransferOptions.
        String description = CswQueryUtils.getElementValue(stax, "CharacterString");
        stax.nextTag();
        return description;       
    }

    private static String parseLinkage(XMLStreamReader stax) throws XMLStreamException {
        stax.require(XMLStreamConstants.START_ELEMENT, null, "linkage");
        stax.nextTag();
        String url = CswQueryUtils.getElementValue(stax, "URL");
        stax.nextTag();
        return url;
    }

    private static String parseUnitsOfDistribution(XMLStreamReader stax) throws XMLStreamException {
        stax.require(XMLStreamConstants.START_ELEMENT, null, "unitsOfDistribution");
        stax.nextTag();
        String suffix = CswQueryUtils.getElementValue(stax, "CharacterString");
        stax.nextTag();
        return suffix;
    }
    
    private static float parseTransferSize(XMLStreamReader stax) throws XMLStreamException {
        stax.require(XMLStreamConstants.START_ELEMENT, null, "transferSize");
        stax.nextTag();
        String size = CswQueryUtils.getElementValue(stax, "Real");
        stax.nextTag();
        // Float.parseFloat throws if the Real text is not a number, and the exception ends the
        // parse of the whole response.
        return Float.parseFloat(size);
    }
   
    protected boolean hasMoreRecords() {
         // Example: with 120 matched and 50 per page, the responses set nextRecord to 51 and then
         // 101, so more pages are fetched. A next value of 121 or 0 then stops the paging.
         return 0 < nextRecord && nextRecord <= numberOfRecordsMatched;
    }

    protected int getNumberOfRecordsMatched() {        
        return numberOfRecordsMatched;
    }
    
   
}
