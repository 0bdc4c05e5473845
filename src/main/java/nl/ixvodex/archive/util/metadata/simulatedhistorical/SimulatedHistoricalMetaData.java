/*
 * Holds the parsed contents of one simulated-historical metadata file: the file itself, its
 * creation time, and an ordered list of NetCDF content entries that the reader appends one by one.
 * Lookups by index or by URL read that list, and the area/period and event-type queries return
 * false unconditionally.
 */
package nl.ixvodex.archive.util.metadata.simulatedhistorical;

import java.io.File;
import java.util.ArrayList;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.util.Period;

public class SimulatedHistoricalMetaData implements MetaData, NetcdfMetaData {

    private final File metaDataFile;
    private final long creationTime;
    /**
     * Filled in call order by addNetcdfContent, so getNetcdf(int) indexes follow the order in
     * which entries were added.
     */
    private final ArrayList<NetcdfContent> netcdfContents = new ArrayList<>();

    public SimulatedHistoricalMetaData(File metaDataFile, long creationTime) {
        this.metaDataFile = metaDataFile;
        this.creationTime = creationTime;
    }

    public void addNetcdfContent(NetcdfContent netcdfContent) {
        this.netcdfContents.add(netcdfContent);
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        return false;
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        return false;
    }

    @Override
    public long getDataSetCreationTime() {
        return creationTime;
    }

    @Override
    public int netcdfFileCount() {
        return this.netcdfContents.size();
    }

    @Override
    public NetcdfContent getNetcdf(int i) {
        return this.netcdfContents.get(i);
    }

    @Override
    public NetcdfContent getNetcdf(String url) {
        // Linear scan where the first entry whose URL equals the argument wins, so a later entry
        // with the same URL is never returned; null means no match.
        for (int i = 0; i < netcdfContents.size(); i++) {
            if (netcdfContents.get(i).getUrl().equals(url)) {
                return netcdfContents.get(i);
            }
        }
        return null;
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    @Override
    public long getCreationTimeNetcdfFile(String relativeUrl) {
        // Same matching rule as getNetcdf(String), but it returns only that entry's creation time.
        for (NetcdfContent netcdfContent : netcdfContents) {
            if (netcdfContent.getUrl().equals(relativeUrl)) {
                return netcdfContent.getCreationTime();
            }
        }
        // Long.MIN_VALUE tells the caller that no entry has this relative URL.
        return Long.MIN_VALUE;
    }
}
