/*
 * Loads one observed NetCDF metadata XML file into an ObservedMetaData object. readMetaData first
 * checks the file against the netcdfMetaData.xsd schema, then unmarshals it with Castor and turns
 * each netcdf element into a NetcdfContent through createNetcdfContent. createNetcdfContent builds
 * the per-variable headers and calls createStatistics for the threshold-crossing groups of that
 * element. All date-times are converted with the GMT time zone into long timestamps. An
 * IOException raised while adding entries to ObservedMetaData propagates to the caller unchanged.
 */
package nl.ixvodex.archive.util.metadata.observed;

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
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdCrossingComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdsCrossingsComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.TimeZoneUtils;

public final class MetaDataReader {

    /**
     * The class only has static methods, and the private constructor stops anyone from creating an
     * instance.
     */
    private MetaDataReader() {
    }

    public static ObservedMetaData readMetaData(final File metaDataFile) throws IOException {
        // Validation runs before the file is opened, so a file that fails the schema check gives a
        // null result instead of an exception, and callers must handle null.
        if (!ArchiveMetadataUtil.verifySchema(metaDataFile, "netcdfMetaData.xsd"))
            return null;
        // try-with-resources closes the reader even when unmarshalling fails or addNetcdfContent
        // throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(metaDataFile))) {
            final NetcdfMetaDataComplexType netcdfMetaData = ArchiveCastorUtils.unmarshal(reader, metaDataFile.getPath(), NetcdfMetaDataComplexType.class);
            final ObservedMetaData observedMetaData = new ObservedMetaData(metaDataFile);
            // Entries are added in document order. ObservedMetaData takes its time series type
            // from the first entry and throws an IOException for a later entry with a different
            // type, which aborts the whole read.
            for (int i = 0; i < netcdfMetaData.getNetcdfCount(); i++)
                observedMetaData.addNetcdfContent(createNetcdfContent(netcdfMetaData.getNetcdf(i)));
            return observedMetaData;
        }
    }

    /**
     * Maps one Castor netcdf element onto a NetcdfContent: it copies the identifying fields,
     * converts the start, end and creation times to GMT timestamps, and then appends one Header
     * per header element.
     */
    private static NetcdfContent createNetcdfContent(final ObservedNetcdfComplexType source) {
        final String relativeFilePath = source.getRelativeFilePath();
        final ValueType valueType = source.getValueType();
        final ArchiveTimeSeriesType timeSeriesType = source.getTimeSeriesType();
        final String areaId = source.getAreaId();
        final String sourceId = source.getSourceId();
        long startTime = ArchiveCastorUtils.getDateTime(source.getStartTime(), TimeZoneUtils.GMT);
        long endTime = ArchiveCastorUtils.getDateTime(source.getEndTime(), TimeZoneUtils.GMT);
        long creationTime = ArchiveCastorUtils.getDateTime(source.getCreationTime(), TimeZoneUtils.GMT);
        // Long.MIN_VALUE is passed as an unset marker for the eighth constructor argument, because
        // this XML element supplies no value for it. Statistics are built before the headers are
        // read.
        final NetcdfContent netcdfContent = new NetcdfContent(relativeFilePath, valueType, timeSeriesType, areaId, creationTime, startTime, endTime, Long.MIN_VALUE, createStatistics(source), sourceId);

        for (int j = 0; j < source.getHeaderCount(); j++) {
            ContentHeaderComplexType contentHeaderComplexType = source.getHeader(j);
            String[] locationId = contentHeaderComplexType.getLocationId();
            String[] ensembleMemberId = contentHeaderComplexType.getEnsembleMemberId();
            String parameterId = contentHeaderComplexType.getParameterId();
            String ensembleId = contentHeaderComplexType.getEnsembleId();
            // Domain parameter ids are only reachable through an indexed getter, so they are
            // copied into a list one at a time, in document order.
            ArrayList<String> domainParameterId = new ArrayList<>();
            for (int k = 0; k < contentHeaderComplexType.getDomainParameterIdCount(); k++) {
                domainParameterId.add(contentHeaderComplexType.getDomainParameterId(k));
            }

            Header header = new Header(parameterId, ensembleId,  domainParameterId);
            // Locations and ensemble members are added in array order, and an empty array adds
            // nothing to the header.
            for (String s : locationId) {
                header.addLocation(s);
            }
            for (String s : ensembleMemberId) {
                header.addEnsembleMember(s);
            }
            netcdfContent.addHeader(header);
        }
        return netcdfContent;
    }

    /**
     * Creates one ThresholdCrossings group for each thresholdCrossings element. Each group is
     * keyed by the location, parameter, ensemble and ensemble member ids of its header, and holds
     * every threshold id together with its crossing value.
     */
    private static TimeSeriesStatistics createStatistics(ObservedNetcdfComplexType source) {
        TimeSeriesStatistics timeSeriesStatistics = new TimeSeriesStatistics();
        StatisticsComplexType statistics = source.getStatistics();

        for (int i = 0; i < statistics.getThresholdCrossingsCount(); i++) {

            ThresholdsCrossingsComplexType thresholdsCrossingsComplexType = statistics.getThresholdCrossings(i);
            String parameterId = thresholdsCrossingsComplexType.getHeader().getParameterId();
            String locationId = thresholdsCrossingsComplexType.getHeader().getLocationId();
            String ensembleId = thresholdsCrossingsComplexType.getHeader().getEnsembleId();
            String ensembleMemberId = thresholdsCrossingsComplexType.getHeader().getEnsembleMemberId();
            ThresholdCrossings thresholdCrossings = new ThresholdCrossings(locationId, parameterId, ensembleId, ensembleMemberId);
            // Start and end are optional in the XML. They are set only when both are present, so a
            // group that has only one of them keeps neither.
            if (thresholdsCrossingsComplexType.getStartTime() != null && thresholdsCrossingsComplexType.getEndTime() != null) {
                thresholdCrossings.setStartTime(ArchiveCastorUtils.getDateTime(thresholdsCrossingsComplexType.getStartTime(), TimeZoneUtils.GMT));
                thresholdCrossings.setEndTime(ArchiveCastorUtils.getDateTime(thresholdsCrossingsComplexType.getEndTime(), TimeZoneUtils.GMT));
            }
            for (int j = 0; j < thresholdsCrossingsComplexType.getThresholdCrossingCount(); j++) {
                ThresholdCrossingComplexType thresholdCrossingComplexType = thresholdsCrossingsComplexType.getThresholdCrossing(j);
                String thresholdId = thresholdCrossingComplexType.getThresholdId();
                float value = thresholdCrossingComplexType.getValue();
                thresholdCrossings.addThresholdCrossing(new ThresholdCrossing(thresholdId, value));
            }
            timeSeriesStatistics.add(thresholdCrossings);
        }
        return timeSeriesStatistics;
    }
}
