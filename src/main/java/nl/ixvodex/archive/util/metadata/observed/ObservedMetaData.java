/*
 * Holds the NetcdfContent entries of one observed metadata file and answers dataset queries over
 * them. The boolean and lookup queries scan the list and return on the first matching entry,
 * whether matched by URL, threshold id, area and period, or overlapping period.
 * getDataSetCreationTime instead takes the latest creation time over all entries. addNetcdfContent
 * makes sure every entry has the same time series type, which getTimeSeriesType then reports.
 */
package nl.ixvodex.archive.util.metadata.observed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.SourceIdProvider;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;

public class ObservedMetaData implements MetaData, SourceIdProvider, NetcdfMetaData {
    private final File metaDataFile;
    private final ArrayList<NetcdfContent> list = new ArrayList<>();
    /**
     * Taken from the first added entry; it stays null while the list is empty.
     */
    private ArchiveTimeSeriesType archiveTimeSeriesType = null;

    public ObservedMetaData(File metaDataFile) {
        this.metaDataFile = metaDataFile;
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        return eventType.hasObservedTimeSeries();
    }

    @Override
    public String getDataSetType() {
        return MetaDataTypes.observed.toString();
    }

    @Override
    public long getDataSetCreationTime() {
        // Latest creation time over all entries, or Long.MIN_VALUE when the list is empty. For
        // example, entries created at 100 and 250 give 250.
        long dataSetCreationTime = Long.MIN_VALUE;
        for (NetcdfContent content : list)
            if (content.getCreationTime() > dataSetCreationTime)
                dataSetCreationTime = content.getCreationTime();
        return dataSetCreationTime;
    }

    @Override
    public long getCreationTimeNetcdfFile(String netcdfPath) {
        // Matches the URL exactly with equals, and the first matching entry wins. Long.MIN_VALUE
        // means that no entry has this path.
        for (NetcdfContent content : list)
            if (content.getUrl().equals(netcdfPath))
                return content.getCreationTime();

        return Long.MIN_VALUE;
    }

    public boolean isThresholdCrossed(String thresholdId) {
        for (NetcdfContent content : list)
            if (content.isThresholdCrossed(thresholdId))
                return true;
        return false;
    }

    public ArchiveTimeSeriesType getTimeSeriesType() {
        return archiveTimeSeriesType;
    }

    @Override
    public boolean isPartOf(String areaId, Period selectedPeriod) {
        for (NetcdfContent content : list) {
            if (content.isPartOf(areaId, selectedPeriod))
                return true;
        }
        return false;
    }

    /**
     * True as soon as one entry's period shares any time with selectedPeriod; an empty list gives
     * false.
     */
    public boolean isAnyTimeCommon(Period selectedPeriod) {
        for (NetcdfContent content : list) {
            Period period = content.getPeriod();
            if (period.isAnyTimeCommon(selectedPeriod))
                return true;
        }
        return false;
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    @Override
    public int netcdfFileCount() {
        return list.size();
    }

    @Override
    public NetcdfContent getNetcdf(int index) {
        return list.get(index);
    }

    @Override
    public NetcdfContent getNetcdf(String urlMetaDataFile) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUrl().equals(urlMetaDataFile)) return list.get(i);
        }
        return null;
    }

    public void addNetcdfContent(final NetcdfContent netcdfContent) throws IOException {
        if (this.archiveTimeSeriesType == null) this.archiveTimeSeriesType = netcdfContent.getTimeSeriesType();
        else {
            // The types are compared by reference. On a mismatch the exception is thrown before
            // the add, so the list stays unchanged.
            if (this.archiveTimeSeriesType != netcdfContent.getTimeSeriesType())
                throw new IOException("It is not allowed to have multiple timeseriestypes in one metadatafiles");
        }
        list.add(netcdfContent);
    }

    @Override
    public Set<String> getSourceIds() {
        // Collects distinct source ids and skips entries that have none, so an empty set can also
        // mean that no entry recorded a source id.
        Set<String> sourceIds = new HashSet<>();
        for (NetcdfContent netcdfContent : list) {
            String sourceId = netcdfContent.getSourceId();
            if (sourceId == null) continue;
            sourceIds.add(sourceId);
        }
        return sourceIds;
    }
}
