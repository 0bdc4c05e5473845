/*
 * Describes one snapshot data set through the MetaData interface: area id, creation time, snapshot
 * file and metadata file, all fixed at construction. A set belongs to an area and period only if
 * both the area id matches and the creation time lies in the period. Its single data file is the
 * snapshot file.
 */
package nl.ixvodex.archive.util.metadata.snapshot;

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

public class SnapShotMetaData implements MetaData {

    private final File snapShotFile;
    private final File metaDataFile;
    private final String areaId;
    private final long creationTime;

    public SnapShotMetaData(long creationTime, String areaId, File snapShotFile, File metaDataFile) {
        this.creationTime = creationTime;
        this.areaId = areaId;
        this.snapShotFile = snapShotFile;
        this.metaDataFile = metaDataFile;
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        // Ignores this instance's fields; the answer depends on the event type alone.
        return eventType.hasSnapshot();
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        // Both conditions must hold: a matching area whose creation time falls outside the period
        // gives false.
        return TextUtils.equals(areaId, this.areaId) && period.contains(creationTime);
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    public File getSnapShotFile() {
        return snapShotFile;
    }

    public String getAreaId() {
        return areaId;
    }

    @Override
    public String getDataSetType() {
        return MetaDataTypes.snapshot.toString();
    }

    @Override
    public Set<String> getAreaIds() {
        // Set.of returns an immutable one-element set and throws NullPointerException if areaId is
        // null.
        return Set.of(areaId);
    }

    @Override
    public List<Box<String, String>> getDataFiles() {
        // Always exactly one entry, in an immutable list, tagged with the snapshot resource type.
        return List.of(getDataFile(snapShotFile, ResourceType.snapshot));
    }

    @Override
    public long getDataSetCreationTime() {
        return creationTime;
    }

}
