package nl.ixvodex.archive.util.metadata.snapshot;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.util.metadata.MetaData;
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
        return eventType.hasSnapshot();
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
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
    public long getDataSetCreationTime() {
        return creationTime;
    }

}
