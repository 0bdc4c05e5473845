/*
 * Holds what was read from one config metadata file of an area (creation time, area id, config
 * file and metadata file) and answers the MetaData queries from those four final values.
 * ConfigMetaDataReader builds it. Matching against an area and a period uses only the area id and
 * the single creation instant, and the data files it reports are just the config file.
 */
package nl.ixvodex.archive.util.metadata.config;

import java.io.File;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;

/**
 * The content of a configMetaData.xml file: one configuration file of an area.
 */
public class ConfigMetaData implements MetaData {

    private final File configFile;
    private final File metaDataFile;
    private final String areaId;
    /**
     * Epoch milliseconds, as ConfigMetaDataReader converts it from the GMT creation time; it is
     * the only time that isPartOf tests.
     */
    private final long creationTime;

    public ConfigMetaData(long creationTime, String areaId, File configFile, File metaDataFile) {
        this.creationTime = creationTime;
        this.areaId = areaId;
        this.configFile = configFile;
        this.metaDataFile = metaDataFile;
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        // Whether this data set belongs to an event type is decided entirely by the event type's
        // hasConfig, not by anything stored here.
        return eventType.hasConfig();
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        // A single instant is tested rather than a range: with a period of 1000..2000 ms, a
        // creation time of 2000 matches because Period.contains is inclusive at both ends, while
        // 2001 does not.
        return TextUtils.equals(areaId, this.areaId) && period.contains(creationTime);
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    @Override
    public String getDataSetType() {
        return MetaDataTypes.config.toString();
    }

    @Override
    public Set<String> getAreaIds() {
        // Set.of rejects null, so an instance built with a null area id throws
        // NullPointerException here.
        return Set.of(areaId);
    }

    @Override
    public List<Box<String, String>> getDataFiles() {
        // A one-entry, immutable list holding the config file, tagged with ResourceType.config.
        return List.of(getDataFile(configFile, ResourceType.config));
    }

    @Override
    public long getDataSetCreationTime() {
        return creationTime;
    }
}
