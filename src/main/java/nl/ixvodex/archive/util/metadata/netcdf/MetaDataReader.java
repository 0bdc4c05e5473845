/*
 * Turns a netcdf metadata XML file into a NetcdfMetaData object. readMetaData checks the file
 * against the netcdfMetaData.xsd schema and unmarshals it with Castor into generated types. It
 * then builds one NetcdfContent per netcdf element through createNetcdfContent, in document order.
 * createNetcdfContent copies the element's fields and headers, and calls createStatistics to
 * rebuild the threshold crossing statistics. Every timestamp is converted with the GMT zone, and
 * the class holds no state.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdCrossingComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdsCrossingsComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.Properties;

public final class MetaDataReader {
    private MetaDataReader() {}

    public static NetcdfMetaData readMetaData(File file) throws IOException {
        // A file that fails the schema check yields null rather than an exception, so callers must
        // test the result before use.
        if (!ArchiveMetadataUtil.verifySchema(file, "netcdfMetaData.xsd"))
            return null;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        NetcdfMetaDataComplexType metaDataComplexType = ArchiveCastorUtils.<NetcdfMetaDataComplexType>unmarshal(reader, file.getPath(), NetcdfMetaDataComplexType.class);
        // The data set name and the properties both come from the shared general settings group,
        // so one NetcdfMetaData carries a single data set name for all its netcdf entries.
        String dataSetName = ArchiveUtil.getDataSetName(metaDataComplexType.getSharedGeneralSettingsGroup());
        Properties properties = ArchiveUtil.getProperties(metaDataComplexType.getSharedGeneralSettingsGroup());
        NetcdfMetaData ret = new NetcdfMetaData(file, dataSetName,properties);
        for (int i = 0; i < metaDataComplexType.getNetcdfCount(); i++) {
            ObservedNetcdfComplexType netcdfComplexType = metaDataComplexType.getNetcdf(i);
            NetcdfContent netcdfContent = createNetcdfContent(netcdfComplexType);
            ret.addNetcdfContent(netcdfContent);
        }
        return ret;
    }
    
    private static NetcdfContent createNetcdfContent(ObservedNetcdfComplexType netcdfComplexType){
        String url = netcdfComplexType.getRelativeFilePath();
        ValueType valueType = netcdfComplexType.getValueType();
        ArchiveTimeSeriesType timeSeriesType = netcdfComplexType.getTimeSeriesType();
        String areaId = netcdfComplexType.getAreaId();
        String sourceId = netcdfComplexType.getSourceId();
        // Start, end and creation times are all resolved in GMT, so the same XML text always gives
        // the same millisecond value whatever the default JVM zone is.
        long startTime = ArchiveCastorUtils.getDateTime(netcdfComplexType.getStartTime(), TimeZone.getTimeZone("GMT"));
        long endTime = ArchiveCastorUtils.getDateTime(netcdfComplexType.getEndTime(), TimeZone.getTimeZone("GMT"));
        long creationTime = ArchiveCastorUtils.getDateTime(netcdfComplexType.getCreationTime(), TimeZone.getTimeZone("GMT"));
        // The argument after the end time gets Long.MIN_VALUE, because the XML element supplies no
        // value for it. The statistics are built before the content object, so they are attached
        // at construction.
        NetcdfContent ret = new NetcdfContent(url, valueType, timeSeriesType, areaId, creationTime, startTime, endTime, Long.MIN_VALUE, createStatistics(netcdfComplexType), sourceId);
        // Each header element becomes one Header keyed by parameter and ensemble id. Its location
        // ids and ensemble member ids are added one at a time, in array order.
        for (int j = 0; j < netcdfComplexType.getHeaderCount(); j++) {
            ContentHeaderComplexType headerComplexType = netcdfComplexType.getHeader(j);
            String[] locationIds = headerComplexType.getLocationId();
            String [] ensembleIds = headerComplexType.getEnsembleMemberId();
            String parameterId = headerComplexType.getParameterId();
            String ensembleId = headerComplexType.getEnsembleId();
            Header header = new Header(parameterId, ensembleId);
            for (int k = 0; k < locationIds.length; k++) {
                header.addLocation(locationIds[k]);
            }
            for (int k = 0; k < ensembleIds.length; k++) {
                header.addEnsembleMember(ensembleIds[k]);
            }
            ret.addHeader(header);
        }
        return ret;
    }
    /**
     * Builds one ThresholdCrossings per thresholdCrossings element of the statistics block. Each
     * is keyed by the ids in that element's header and holds every threshold crossing listed under
     * it.
     */
    private static TimeSeriesStatistics createStatistics(ObservedNetcdfComplexType netcdfComplexType){
        TimeSeriesStatistics timeSeriesStatistics = new TimeSeriesStatistics();
        StatisticsComplexType statistics = netcdfComplexType.getStatistics();
        for (int i = 0; i < statistics.getThresholdCrossingsCount(); i++) {
            ThresholdsCrossingsComplexType complexType = statistics.getThresholdCrossings(i);
            String parid = complexType.getHeader().getParameterId();
            String locId = complexType.getHeader().getLocationId();
            String ensId = complexType.getHeader().getEnsembleId();
            String ensMember = complexType.getHeader().getEnsembleMemberId();
            // The constructor takes location, parameter, ensemble, member, which differs from the
            // order the header fields are read above.
            ThresholdCrossings crossings = new ThresholdCrossings(locId, parid, ensId, ensMember);
            // The time window is set only when both start and end are present; if either is
            // missing, neither setter is called.
            if (complexType.getStartTime() != null && complexType.getEndTime() != null) {
                crossings.setStartTime(ArchiveCastorUtils.getDateTime(complexType.getStartTime(), TimeZone.getTimeZone("GMT")));
                crossings.setEndTime(ArchiveCastorUtils.getDateTime(complexType.getEndTime(), TimeZone.getTimeZone("GMT")));
            }
            for (int j = 0; j < complexType.getThresholdCrossingCount(); j++) {
                ThresholdCrossingComplexType crossing = complexType.getThresholdCrossing(j);
                String thresholdId = crossing.getThresholdId();
                float value = crossing.getValue();
                ThresholdCrossing newCrossing = new ThresholdCrossing(thresholdId, value);
                crossings.addThresholdCrossing(newCrossing);
            }
            timeSeriesStatistics.add(crossings);
            
        }
        return timeSeriesStatistics;
    }

}
