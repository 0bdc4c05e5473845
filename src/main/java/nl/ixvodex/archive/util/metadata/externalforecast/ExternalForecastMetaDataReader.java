/*
 * Reads an external-forecast metadata XML file into an ExternalForecastMetaData. It first checks
 * the file against its schema, then unmarshals it with Castor into generated complex types. Each
 * netcdf element then becomes a NetcdfContent, carrying its headers and threshold-crossing
 * statistics, and is appended in file order. A failed schema check gives null instead of an
 * exception, so callers must handle both results.
 */
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.metadata.netcdf.Header;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossing;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.archive.util.metadata.netcdf.TimeSeriesStatistics;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdCrossingComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdsCrossingsComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.TimeZoneUtils;

public final class ExternalForecastMetaDataReader {

    /**
     * The private constructor stops instantiation; the class has only static methods.
     */
    private ExternalForecastMetaDataReader() {
    }

    public static ExternalForecastMetaData readMetaData(File file) throws IOException {
        // The object is created before the schema check and is simply dropped if that check fails.
        final ExternalForecastMetaData metaData = new ExternalForecastMetaData(file);

        // When the file does not match externalForecastMetaData.xsd, the method returns null
        // rather than throwing.
        if (!ArchiveMetadataUtil.verifySchema(file, "externalForecastMetaData.xsd")) {
            return null;
        }

        ExternalForecastMetaDataComplexType master;
        // try-with-resources closes the reader even when unmarshalling throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            master = ArchiveCastorUtils.unmarshal(reader, file.getPath(), ExternalForecastMetaDataComplexType.class);
        }
        // Entries are added in document order. If two netcdf elements have different time series
        // types, addNetcdfContent throws an IOException and the whole read fails, with no partial
        // result.
        for (int i = 0; i < master.getNetcdfCount(); i++) {
            metaData.addNetcdfContent(createNetcdfContent(master.getNetcdf(i)));
        }

        return metaData;
    }

    private static NetcdfContent createNetcdfContent(ExternalForecastNetcdfComplexType nc) {
        String url = nc.getRelativeFilePath();
        ValueType valueType = nc.getValueType();
        ArchiveTimeSeriesType timeSeriesType = nc.getTimeSeriesType();
        String areaId = nc.getAreaId();
        String sourceId = nc.getSourceId();
        // All four timestamps are converted in GMT, so the stored longs do not depend on the local
        // time zone.
        long startTime = ArchiveCastorUtils.getDateTime(nc.getStartTime(), TimeZoneUtils.GMT);
        long endTime = ArchiveCastorUtils.getDateTime(nc.getEndTime(), TimeZoneUtils.GMT);
        long creationTime = ArchiveCastorUtils.getDateTime(nc.getCreationTime(), TimeZoneUtils.GMT);
        long externalForecastTime = ArchiveCastorUtils.getDateTime(nc.getExternalForecastTime(), TimeZoneUtils.GMT);
        // The NetcdfContent is built from the scalar fields and the statistics first; its headers
        // are attached in the loop below.
        NetcdfContent netcdfContent = new NetcdfContent(url, valueType, timeSeriesType, areaId, creationTime, startTime, endTime,
                externalForecastTime,
                createStatistics(nc), sourceId);
        // Each header element becomes one Header that carries its parameter, ensemble id and
        // domain parameter ids in document order, plus every listed location and ensemble member.
        for (int i = 0; i < nc.getHeaderCount(); i++) {
            ContentHeaderComplexType headerType = nc.getHeader(i);
            String[] locations = headerType.getLocationId();
            String[] ensembleMembers = headerType.getEnsembleMemberId();
            String parameter = headerType.getParameterId();
            String ensembleId = headerType.getEnsembleId();
            ArrayList<String> domainParameters = new ArrayList<String>();
            for (int j = 0; j < headerType.getDomainParameterIdCount(); j++) {
                domainParameters.add(headerType.getDomainParameterId(j));
            }
            Header header = new Header(parameter, ensembleId, domainParameters);
            for (String location : locations) {
                header.addLocation(location);
            }
            for (String ensembleMember : ensembleMembers) {
                header.addEnsembleMember(ensembleMember);
            }
            netcdfContent.addHeader(header);
        }
        return netcdfContent;
    }

    /**
     * With no statistics element, an empty TimeSeriesStatistics is returned, so every
     * NetcdfContent gets a non-null statistics object.
     */
    private static TimeSeriesStatistics createStatistics(ExternalForecastNetcdfComplexType nc) {
        TimeSeriesStatistics timeSeriesStatistics = new TimeSeriesStatistics();
        StatisticsComplexType statistics = nc.getStatistics();
        if (statistics == null) {
            return timeSeriesStatistics;
        }
        // Each threshold-crossings group is keyed by the location, parameter, ensemble and
        // ensemble member of its header, and collects its (thresholdId, value) crossings in order.
        for (int i = 0; i < statistics.getThresholdCrossingsCount(); i++) {
            ThresholdsCrossingsComplexType thresholdsCrossingsType = statistics.getThresholdCrossings(i);
            String parameterId = thresholdsCrossingsType.getHeader().getParameterId();
            String locationId = thresholdsCrossingsType.getHeader().getLocationId();
            String ensembleId = thresholdsCrossingsType.getHeader().getEnsembleId();
            String ensembleMemberId = thresholdsCrossingsType.getHeader().getEnsembleMemberId();
            ThresholdCrossings thresholdCrossings = new ThresholdCrossings(locationId, parameterId, ensembleId, ensembleMemberId);
            for (int j = 0; j < thresholdsCrossingsType.getThresholdCrossingCount(); j++) {
                ThresholdCrossingComplexType crossingType = thresholdsCrossingsType.getThresholdCrossing(j);
                String thresholdId = crossingType.getThresholdId();
                float value = crossingType.getValue();
                ThresholdCrossing crossing = new ThresholdCrossing(thresholdId, value);
                thresholdCrossings.addThresholdCrossing(crossing);
            }
            timeSeriesStatistics.add(thresholdCrossings);
        }
        return timeSeriesStatistics;
    }

}
