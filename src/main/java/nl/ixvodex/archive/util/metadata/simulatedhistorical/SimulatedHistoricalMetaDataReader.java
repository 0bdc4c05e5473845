/*
 * Builds a SimulatedHistoricalMetaData from a metadata XML file. The file is first checked against
 * the simulatedHistoricalMetaData.xsd schema, then unmarshalled with Castor into generated types.
 * Each netcdf element is then turned into a NetcdfContent with its headers. All date-times are
 * interpreted in GMT, and a file that fails the schema check gives null rather than an exception.
 */
package nl.ixvodex.archive.util.metadata.simulatedhistorical;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.metadata.netcdf.Header;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.TimeSeriesStatistics;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.SimulatedHistoricalMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.SimulatedHistoricalNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.TimeZoneUtils;

public class SimulatedHistoricalMetaDataReader {

    public static SimulatedHistoricalMetaData readMetaData(File metaDataFile) throws IOException
    {
        // A schema failure returns null, so callers must check for null before using the result.
        if(!ArchiveMetadataUtil.verifySchema(metaDataFile, "simulatedHistoricalMetaData.xsd"))
        {
            return null;
        }

        SimulatedHistoricalMetaDataComplexType xml = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(metaDataFile)), metaDataFile.getPath(), SimulatedHistoricalMetaDataComplexType.class);
        // The XML date and time are combined into a single long timestamp, read as GMT.
        long creationTime =ArchiveCastorUtils.getDateTime(xml.getCreationTime(),TimeZoneUtils.GMT);
        SimulatedHistoricalMetaData simulatedHistoricalMetaData = new SimulatedHistoricalMetaData(metaDataFile,creationTime);
        // The netcdf elements keep their XML order, so index i in the result matches the i-th
        // element in the file.
        for(int i = 0; i< xml.getNetcdfCount(); i++)
        {
            simulatedHistoricalMetaData.addNetcdfContent(createNetcdfContent(xml.getNetcdf(i)));
        }
        return simulatedHistoricalMetaData;
    }

    private static NetcdfContent createNetcdfContent(SimulatedHistoricalNetcdfComplexType netcdf) {
        String relativeFilePath = netcdf.getRelativeFilePath();
        ValueType valueType = netcdf.getValueType();
        long startTime = ArchiveCastorUtils.getDateTime(netcdf.getStartTime(),TimeZoneUtils.GMT);
        long endTime = ArchiveCastorUtils.getDateTime(netcdf.getEndTime(),TimeZoneUtils.GMT);

        // Only the path, value type, area id, start and end time and source id come from the XML
        // element; the other arguments get null, Long.MIN_VALUE or an empty TimeSeriesStatistics.
        NetcdfContent netcdfContent = new NetcdfContent(relativeFilePath, valueType, null, netcdf.getAreaId(), Long.MIN_VALUE, startTime, endTime, Long.MIN_VALUE, new TimeSeriesStatistics(),netcdf.getSourceId());
        for(int i = 0; i< netcdf.getHeaderCount(); i++)
        {
            ContentHeaderComplexType xmlHeader = netcdf.getHeader(i);
            String[] locationIds = xmlHeader.getLocationId();
            String[] ensembleMemberIds = xmlHeader.getEnsembleMemberId();
            String parameterId = xmlHeader.getParameterId();
            // The header's ensemble id fills the Header constructor argument held here as
            // qualifierId.
            String qualifierId = xmlHeader.getEnsembleId();
            ArrayList<String> domainParams = new ArrayList<>();
            // Domain parameter ids are copied in index order into a fresh list for each header.
            for(int j = 0; j<xmlHeader.getDomainParameterIdCount(); j++)
            {
                domainParams.add(xmlHeader.getDomainParameterId(j));
            }
            Header header = new Header(parameterId,qualifierId,domainParams);
            // Locations and ensemble members are added in array order; an empty array simply adds
            // none.
            for(String location : locationIds)
            {
                header.addLocation(location);
            }
            for(String member : ensembleMemberIds)
            {
                header.addEnsembleMember(member);
            }
            netcdfContent.addHeader(header);
        }
        // The XML provides no attributes, so an empty set is attached.
        netcdfContent.addAttributes(new HashSet<>());
        return netcdfContent;
    }
}
