/*
 * Holds the in-memory content of one external-forecast metadata file as an ordered list of
 * NetcdfContent entries. The entries are appended through addNetcdfContent, and all of them must
 * share one ArchiveTimeSeriesType. Every query walks that list in a straight scan and answers from
 * it: whether a URL is present, creation times, the union of locations, parameters and source ids,
 * and period membership. The list is the only state, and no method here ever removes entries from
 * it.
 */
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.util.metadata.KeyWords;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.SourceIdProvider;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;

public class ExternalForecastMetaData implements MetaData, SourceIdProvider, NetcdfMetaData {

    /**
     * The file this content belongs to; it is kept and returned unchanged.
     */
    private final File metaDataFile;
    /**
     * Keeps entries in insertion order; duplicate URLs are not checked.
     */
    private final ArrayList<NetcdfContent> list = new ArrayList<NetcdfContent>();
    /**
     * Null until the first content is added; after that it stays fixed to the type of that first
     * content.
     */
    private ArchiveTimeSeriesType archiveTimeSeriesType = null;

    public ExternalForecastMetaData(File metaDataFile) {
        this.metaDataFile = metaDataFile;
    }

    /**
     * Compares with TextUtils.equals. getCreationTimeNetcdfFile and getNetcdf(String) instead call
     * getUrl().equals, so they need every stored URL to be non-null.
     */
    public boolean containsFile(String url) {
        for (NetcdfContent content : list) {
            if (TextUtils.equals(content.getUrl(), url))
                return true;
        }
        return false;
    }

    /**
     * The answer depends only on the event type, not on which contents were added.
     */
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        return eventType.hasExternalForecasts();
    }

    /**
     * Returns the largest creation time; for entries with 10, 30 and 20 the result is 30. An empty
     * list returns Long.MIN_VALUE.
     */
    public long getDataSetCreationTime() {
        long creationTime = Long.MIN_VALUE;
        for (NetcdfContent content : list) {
            if (content.getCreationTime() > creationTime)
                creationTime = content.getCreationTime();
        }
        return creationTime;
    }

    @Override
    public String getDataSetType() {
        return MetaDataTypes.externalForecast.toString();
    }

    /**
     * Adds forecastTime= with the latest external forecast time to the netcdf keywords.
     */
    @Override
    public List<String> getContentKeyWords() {
        List<String> keyWords = getNetcdfKeyWords();
        long forecastTime = Long.MIN_VALUE;
        for (NetcdfContent content : list) {
            forecastTime = Math.max(forecastTime, content.getExternalForecastTime());
        }
        if (forecastTime != Long.MIN_VALUE) keyWords.add(MetaData.dateTimeKeyWord(KeyWords.FORECAST_TIME, forecastTime));
        return keyWords;
    }

    /**
     * Returns the creation time of the first entry whose URL matches, or Long.MIN_VALUE when none
     * does, the same marker getDataSetCreationTime gives for an empty list.
     */
    public long getCreationTimeNetcdfFile(String relativeFilePath) {
        for (NetcdfContent content : list) {
            if (content.getUrl().equals(relativeFilePath))
                return content.getCreationTime();
        }
        return Long.MIN_VALUE;
    }

    /**
     * Unions the locations that each content reports for the given parameters; duplicates across
     * files collapse into one.
     */
    public Set<String> getLocations(String[] parameters) {
        Set<String> locations = new HashSet<String>();
        for (NetcdfContent content : list) {
            locations.addAll(content.getLocations(parameters));
        }
        return locations;
    }

    public Set<String> getParameters() {
        Set<String> parameters = new HashSet<String>();
        for (NetcdfContent content : list) {
            parameters.addAll(content.getParameters());
        }
        return parameters;
    }

    public ArchiveTimeSeriesType getTimeSeriesType() {
        return archiveTimeSeriesType;
    }

    /**
     * True as soon as any single content reports the area and period as part of it.
     */
    public boolean isPartOf(String areaId, Period period) {
        for (NetcdfContent content : list) {
            if (content.isPartOf(areaId, period)) return true;
        }
        return false;
    }

    public File getMetaDataFile() {
        return metaDataFile;
    }

    public int netcdfFileCount() {
        return list.size();
    }

    /**
     * Indexes in insertion order; valid indexes run from 0 to netcdfFileCount() - 1.
     */
    public NetcdfContent getNetcdf(int i) {
        return list.get(i);
    }

    /**
     * Returns the first entry with this URL, or null if none matches.
     */
    public NetcdfContent getNetcdf(String path) {
        NetcdfContent result = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUrl().equals(path)) {
                result = list.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * The first call fixes the time series type. A later content whose type differs by reference
     * causes an IOException before the add, so a rejected content is never stored.
     */
    public void addNetcdfContent(NetcdfContent netcdfContent) throws IOException {
        if (archiveTimeSeriesType == null) {
            archiveTimeSeriesType = netcdfContent.getTimeSeriesType();
        } else if (archiveTimeSeriesType != netcdfContent.getTimeSeriesType()) {
            throw new IOException("It is not allowed to have multiple timeseriestypes in one metadatafiles");
        }
        this.list.add(netcdfContent);
    }

    /**
     * Skips null source ids and collapses duplicates; if no content has a source id, the result is
     * an empty set.
     */
    @Override
    public Set<String> getSourceIds() {
        Set<String> result = new HashSet<String>();
        for (NetcdfContent netcdfContent : list) {
            String sourceId = netcdfContent.getSourceId();
            if (sourceId == null) {
                continue;
            }
            result.add(sourceId);
        }
        return result;
    }

}
