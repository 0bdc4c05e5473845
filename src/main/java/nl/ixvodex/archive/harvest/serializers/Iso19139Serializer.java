/*
 * Streams one GeoNetworkMetaDataWrapper as an ISO 19139 gmd:MD_Metadata document through a StAX
 * XMLStreamWriter. serialize opens the root, then calls the section writers in a fixed order, then
 * closes the root. Optional sections appear only when the wrapped metadata implements
 * ContactProvider, AbstractProvider or QualityProvider. The wrapper has cursor state: before its
 * index-less getters are read, the identification and distribution loops move its index with
 * setIdentificationInfoIndex and setDistributionInfoIndex. The instance counter behind gml:id
 * values lives across calls, and the date formatter is static and shared by every instance.
 */
package nl.ixvodex.archive.harvest.serializers;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.archive.harvest.AbstractProvider;
import nl.ixvodex.archive.harvest.ContactProvider;
import nl.ixvodex.archive.harvest.QualityProvider;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.XmlSerializer;

public class Iso19139Serializer implements XmlSerializer<GeoNetworkMetaDataWrapper> {
    /**
     * The pattern ends in XXX, so the offset is printed as an ISO 8601 offset such as +02:00 (or Z
     * for UTC). The same formatter is used for the dateStamp and for both ends of a temporal
     * extent.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * This counter is never reset, so gml:id values keep rising across every serialize call on
     * this instance. For example, two documents with one extent each get id0 and id1.
     */
    private int uniqueId = 0;

    @Override
    public void serialize(GeoNetworkMetaDataWrapper metaData, XMLStreamWriter streamWriter, String virtualFileName) throws Exception {

        // The calls below follow the child order of gmd:MD_Metadata in the gmd schema:
        // fileIdentifier, contact, dateStamp, standard name and version, identificationInfo,
        // distributionInfo, dataQualityInfo. Reordering them gives a document that does not
        // validate against the schemaLocation declared in startMdMetaData.
        startMdMetaData(streamWriter);
        // fileIdentifier is left out entirely when the wrapper has no record id.
        if(metaData.getRecordId() != null) {
            writeFileIdentifier(streamWriter, metaData.getRecordId());
        }
        if (metaData.getMetaData() instanceof ContactProvider) {
            ContactProvider contactProvider = (ContactProvider) metaData.getMetaData();
            String email = contactProvider.getEmail();

            // The namespace URI argument is empty throughout this class. The gmd, gco and gml
            // prefixes are bound only by the xmlns attributes written on the root in
            // startMdMetaData.
            streamWriter.writeStartElement("gmd", "contact", "");
            streamWriter.writeStartElement("gmd", "CI_ResponsibleParty", "");

            String organisationName = contactProvider.getOrganisationName();
            if (organisationName != null) {
                streamWriter.writeStartElement("gmd", "organisationName", "");
                streamWriter.writeStartElement("gco", "CharacterString", "");
                streamWriter.writeCharacters(organisationName);
                streamWriter.writeEndElement(); // gco CharacterString
                streamWriter.writeEndElement(); // organisationName
            }

            // Unlike organisationName, the email branch has no null check. The email address is
            // always written inside this chain of six nested elements.
            streamWriter.writeStartElement("gmd", "contactInfo", "");
            streamWriter.writeStartElement("gmd", "CI_Contact", "");
            streamWriter.writeStartElement("gmd", "address", "");
            streamWriter.writeStartElement("gmd", "CI_Address", "");
            streamWriter.writeStartElement("gmd", "electronicMailAddress", "");
            streamWriter.writeStartElement("gco", "CharacterString", "");
            streamWriter.writeCharacters(email);
            streamWriter.writeEndElement(); // gco CharacterString
            streamWriter.writeEndElement(); // electronicMailAddress
            streamWriter.writeEndElement(); // CI_Address
            streamWriter.writeEndElement(); // address
            streamWriter.writeEndElement(); // CI_Contact
            streamWriter.writeEndElement(); // contactInfo
            streamWriter.writeEndElement(); // CI_ResponsibleParty
            streamWriter.writeEndElement(); // contact
        }

        writeDateStamp(streamWriter);
        writeMetaDataStandardInfo(streamWriter);
        writeIdentificationInfo(streamWriter, metaData);
        writeDistributionInfo(streamWriter, metaData);
        writeQualityInfo(metaData, streamWriter);
        endMdMetaData(streamWriter);
    }

    /**
     * This writes only the lineage statement, and only when the metadata implements
     * QualityProvider. Otherwise dataQualityInfo is omitted.
     */
    private static void writeQualityInfo(GeoNetworkMetaDataWrapper metaData, XMLStreamWriter streamWriter) throws XMLStreamException {
        if (metaData.getMetaData() instanceof QualityProvider) {
            streamWriter.writeStartElement("gmd", "dataQualityInfo", "");
            streamWriter.writeStartElement("gmd", "DQ_DataQuality", "");

            streamWriter.writeStartElement("gmd", "lineage", "");
            streamWriter.writeStartElement("gmd", "LI_Lineage", "");

            streamWriter.writeStartElement("gmd", "statement", "");
            String lineage = ((QualityProvider) metaData.getMetaData()).getLineage();
            streamWriter.writeStartElement("gco", "CharacterString", "");
            streamWriter.writeCharacters(lineage);
            streamWriter.writeEndElement(); // gco CharacterString
            streamWriter.writeEndElement(); // statement

            streamWriter.writeEndElement(); // LI_Lineage
            streamWriter.writeEndElement(); // lineage

            streamWriter.writeEndElement(); // DQ_DataQuality
            streamWriter.writeEndElement(); // dataQualityInfo
        }
    }

    private static void writeFileIdentifier(XMLStreamWriter writer, String recordId) throws XMLStreamException {
            writer.writeStartElement("gmd", "fileIdentifier", "");
            writer.writeStartElement("gco", "CharacterString", "");
            writer.writeCharacters(recordId);
            writer.writeEndElement(); //gco CharacterString
            writer.writeEndElement(); //fileIdentifier
    }


    /**
     * This writes the XML declaration and opens the root element, leaving it open for the section
     * writers. The namespace declarations are written as plain attributes, so they must come
     * directly after writeStartElement and before any child. Every call must be paired with
     * endMdMetaData.
     */
    public static void startMdMetaData(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("gmd", "MD_Metadata", "");
        writer.writeAttribute("xmlns:gco", "http://www.isotc211.org/2005/gco");
        writer.writeAttribute("xmlns:gts", "http://www.isotc211.org/2005/gts");
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml");
        writer.writeAttribute("xmlns:gmd", "http://www.isotc211.org/2005/gmd");
        writer.writeAttribute("xsi:schemaLocation", "http://www.isotc211.org/2005/gmd http://www.isotc211.org/2005/gmd/gmd.xsd");
    }

    private static void writeDateStamp(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "dateStamp", "");
        streamWriter.writeStartElement("gco", "DateTime", "");
        // The stamp is the wall-clock time of serialization, not a value from the metadata.
        // Serializing the same record twice therefore gives different output.
        streamWriter.writeCharacters(dateFormat.format(new Date(System.currentTimeMillis())));
        streamWriter.writeEndElement(); // dateTime
        streamWriter.writeEndElement(); // dateStamp
    }

    private static void writeMetaDataStandardInfo(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "metadataStandardName", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");
        // Standard name and version are fixed text, independent of the metadata.
        streamWriter.writeCharacters("ISO 19115:2003/19139");
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // metadataStandardName

        streamWriter.writeStartElement("gmd", "metadataStandardVersion", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");
        streamWriter.writeCharacters("1.0");
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // metadataStandardVersion
    }

    /**
     * A count of zero writes no identificationInfo at all. The title is fetched by index i, while
     * the keywords, temporal extent and abstract come from getters without an index argument.
     * Those getters are read only after setIdentificationInfoIndex(i).
     */
    private void writeIdentificationInfo(XMLStreamWriter streamWriter, GeoNetworkMetaDataWrapper metaData) throws XMLStreamException {
        int count = metaData.getIdentificationInfoCount();
        for (int i = 0; i < count; i++) {
            metaData.setIdentificationInfoIndex(i);
            streamWriter.writeStartElement("gmd", "identificationInfo", "");
            streamWriter.writeStartElement("gmd", "MD_DataIdentification", "");

            writeCitation(streamWriter, metaData.getTitle(i));
            // The abstract element is written only when the metadata implements AbstractProvider.
            if (metaData.getMetaData() instanceof AbstractProvider) {
                String abstractDescription = ((AbstractProvider) metaData.getMetaData()).getAbstract();
                writeAbstract(streamWriter, abstractDescription);
            }
            writeKeywords(streamWriter, metaData.getKeywords());
            writeExtent(streamWriter, metaData.getTemporalExtent());

            streamWriter.writeEndElement(); // MD_DataIdentification
            streamWriter.writeEndElement(); // identificationInfo
        }
    }

    /**
     * distributionInfo and MD_Distribution are always written, so a count of zero yields an empty
     * MD_Distribution. The count is re-read on each loop test.
     */
    private static void writeDistributionInfo(XMLStreamWriter streamWriter, GeoNetworkMetaDataWrapper metaData) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "distributionInfo", "");
        streamWriter.writeStartElement("gmd", "MD_Distribution", "");
        for (int i = 0; i < metaData.getDistributionInfoCount(); i++) {
            metaData.setDistributionInfoIndex(i);

            // transferOptions and MD_DigitalTransferOptions are closed in writeOnlineResource
            streamWriter.writeStartElement("gmd", "transferOptions", "");
            streamWriter.writeStartElement("gmd", "MD_DigitalTransferOptions", "");

            // writeUnitOfDistribution writes the unit it chose and returns the size scaled to that
            // unit. transferSize therefore always matches unitsOfDistribution.
            float resourceSize = writeUnitOfDistribution(streamWriter, metaData);
            writeTransferSize(streamWriter, resourceSize);
            writeOnlineResource(streamWriter, metaData);
        }
        streamWriter.writeEndElement(); // MD_Distribution
        streamWriter.writeEndElement(); // distributionInfo
    }

    /**
     * This closes four elements of its own plus the two opened by writeDistributionInfo. It must
     * stay the last call in that loop body, or the nesting breaks.
     */
    private static void writeOnlineResource(XMLStreamWriter streamWriter, GeoNetworkMetaDataWrapper metaData) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "onLine", "");
        streamWriter.writeStartElement("gmd", "CI_OnlineResource", "");
        streamWriter.writeStartElement("gmd", "linkage", "");
        streamWriter.writeStartElement("gmd", "URL", "");
        String onlineResource = metaData.getOnlineResource();
        streamWriter.writeCharacters(onlineResource);
        streamWriter.writeEndElement(); // gmd URL
        streamWriter.writeEndElement(); // linkage

        streamWriter.writeStartElement("gmd", "protocol", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");
        // Every online resource gets this fixed protocol string, whatever the resource's file
        // type.
        streamWriter.writeCharacters("WWW:LINK-1.0-http--downloaddata");
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // protocol

        String resourceName = metaData.getResourceName();
        if (resourceName != null) {
            streamWriter.writeStartElement("gmd", "name", "");
            // gmx is not declared on the root, so its namespace is declared here as an attribute
            // on MimeFileType itself.
            streamWriter.writeStartElement("gmx", "MimeFileType", "");
            streamWriter.writeAttribute("xmlns:gmx", "http://www.isotc211.org/2005/gmx");
            streamWriter.writeAttribute("type", getMimeType(resourceName));
            streamWriter.writeCharacters(resourceName);
            streamWriter.writeEndElement(); // gmx MimeFileType
            streamWriter.writeEndElement(); // name
        }

        String resourceDesc = metaData.getResourceDescription();
        if (resourceDesc != null) {
            streamWriter.writeStartElement("gmd", "description", "");
            streamWriter.writeStartElement("gco", "CharacterString", "");
            streamWriter.writeCharacters(resourceDesc);
            streamWriter.writeEndElement(); // gco CharacterString
            streamWriter.writeEndElement(); // description
        }

        streamWriter.writeEndElement(); // gmd CI_OnlineResource
        streamWriter.writeEndElement(); // onLine
        streamWriter.writeEndElement(); // MD_DigitalTransferOptions
        streamWriter.writeEndElement(); // transferOptions
    }

    /**
     * The extension comparison ignores case, so "data.NC" yields application/x-netcdf. Any
     * extension other than xml, zip, txt or nc falls back to application/octet-stream.
     */
    private static String getMimeType(String fileName) {
        String fileExt = FileUtils.getFileExt(fileName);
        if ("xml".equalsIgnoreCase(fileExt)) {
            return "application/xml";
        }
        if ("zip".equalsIgnoreCase(fileExt)) {
            return "application/zip";
        }
        if ("txt".equalsIgnoreCase(fileExt)) {
            return "text/plain";
        }
        if ("nc".equalsIgnoreCase(fileExt)) {
            return "application/x-netcdf";
        }
        return "application/octet-stream";
    }

    private static void writeTransferSize(XMLStreamWriter streamWriter, float resourceSize) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "transferSize", "");
        streamWriter.writeStartElement("gco", "Real", "");
        // Float.toString switches to E notation below 10^-3. A 1-byte resource becomes 1/1024 KB
        // and is written as 9.765625E-4. A size of zero is written as 0.0.
        streamWriter.writeCharacters(Float.toString(resourceSize));
        streamWriter.writeEndElement(); // gco Real
        streamWriter.writeEndElement(); // transferSize
    }

    /**
     * The raw size is treated as bytes and divided by 1024 to get KB. For example, 500,000 gives
     * 488.28125 KB. At 1000 KB or more it is divided by 1024 again and reported as MB: 2,000,000
     * gives 1953.125 KB, which becomes 1.9073486 MB. The switch point is 1000, not 1024, so
     * 1,040,000 (1015.625 KB) is reported as 0.9918213 MB.
     */
    private static float writeUnitOfDistribution(XMLStreamWriter streamWriter, GeoNetworkMetaDataWrapper metaData) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "unitsOfDistribution", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");

        float resourceSize = metaData.getResourceSize();
        resourceSize /= 1024f;
        if (resourceSize < 1000) {
            streamWriter.writeCharacters("KB");
        } else {
            streamWriter.writeCharacters("MB");
            resourceSize /= 1024f;
        }
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // unitsOfDistribution
        return resourceSize;
    }

    /**
     * A null extent writes nothing. Otherwise the outer gmd:extent belongs to
     * MD_DataIdentification, and the inner gmd:extent belongs to EX_TemporalExtent and wraps the
     * gml:TimePeriod.
     */
    private void writeExtent(XMLStreamWriter streamWriter, Period temporalExtent) throws XMLStreamException {
        if (temporalExtent == null) {
            return;
        }
        streamWriter.writeStartElement("gmd", "extent", "");
        streamWriter.writeStartElement("gmd", "EX_Extent", "");
        streamWriter.writeStartElement("gmd", "temporalElement", "");
        streamWriter.writeStartElement("gmd", "EX_TemporalExtent", "");
        streamWriter.writeStartElement("gmd", "extent", "");
        streamWriter.writeStartElement("gml", "TimePeriod", "");
        // GML requires each gml:id to be unique within a document. The instance counter provides
        // that, even when several identificationInfo blocks each carry an extent.
        streamWriter.writeAttribute("gml:id", getUniqueId());

        streamWriter.writeStartElement("gml", "beginPosition", "");
        streamWriter.writeCharacters(dateFormat.format(temporalExtent.getStartDate()));
        streamWriter.writeEndElement(); // beginPosition

        streamWriter.writeStartElement("gml", "endPosition", "");
        streamWriter.writeCharacters(dateFormat.format(temporalExtent.getEndDate()));
        streamWriter.writeEndElement(); // endPosition

        streamWriter.writeEndElement(); // TimePeriod
        streamWriter.writeEndElement(); // extent
        streamWriter.writeEndElement(); // EX_TemporalExtent
        streamWriter.writeEndElement(); // temporalElement
        streamWriter.writeEndElement(); // EX_Extent
        streamWriter.writeEndElement(); // extent
    }

    private static void writeKeywords(XMLStreamWriter streamWriter, String[] keywords) throws XMLStreamException {
        // An empty array writes no descriptiveKeywords element, rather than an empty MD_Keywords.
        if (keywords.length == 0) {
            return;
        }
        streamWriter.writeStartElement("gmd", "descriptiveKeywords", "");
        streamWriter.writeStartElement("gmd", "MD_Keywords", "");
        for (String keyword : keywords) {
            streamWriter.writeStartElement("gmd", "keyword", "");

            streamWriter.writeStartElement("gco", "CharacterString", "");
            streamWriter.writeCharacters(keyword);
            streamWriter.writeEndElement(); // gco CharacterString

            streamWriter.writeEndElement(); //keyword
        }
        streamWriter.writeEndElement(); // MD_keywords
        streamWriter.writeEndElement(); // descriptiveKeywords
    }

    private static void writeAbstract(XMLStreamWriter streamWriter, String abstractDescription) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "abstract", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");
        streamWriter.writeCharacters(abstractDescription);
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // abstract
    }

    private static void writeCitation(XMLStreamWriter streamWriter, String title) throws XMLStreamException {
        streamWriter.writeStartElement("gmd", "citation", "");
        streamWriter.writeStartElement("gmd", "CI_Citation", "");
        streamWriter.writeStartElement("gmd", "title", "");
        streamWriter.writeStartElement("gco", "CharacterString", "");
        streamWriter.writeCharacters(title);
        streamWriter.writeEndElement(); // gco CharacterString
        streamWriter.writeEndElement(); // title

        // CI_Citation requires a date child. An empty gmd:date marked gco:nilReason="missing"
        // fills that slot when no citation date is known.
        streamWriter.writeStartElement("gmd", "date", "");
        streamWriter.writeAttribute("gco:nilReason", "missing");
        streamWriter.writeEndElement();

        streamWriter.writeEndElement(); // CI_Citation
        streamWriter.writeEndElement(); // citation
    }

    /**
     * At this point the only open element is the root MD_Metadata. Each section writer closes
     * everything it opens, and writeDistributionInfo's loop elements are closed by
     * writeOnlineResource.
     */
    public static void endMdMetaData(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    /**
     * The increment happens after the value is read. On a fresh instance the first call returns
     * id0 and the next returns id1.
     */
    private String getUniqueId() {
        return "id" + Integer.toString(uniqueId++);
    }
}
