package nl.ixvodex.archive.util.metadata.editedMetaData;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;

/**
 * The content of an editedDataMetaData.xml file: the edits of data of an area over a period.
 */
public class EditedMetaData implements MetaData {

    private final File metaDataFile;
    private final String areaId;
    private final Period period;
    private final long creationTime;

    public EditedMetaData(long creationTime, String areaId, Period period, File metaDataFile) {
        this.creationTime = creationTime;
        this.areaId = areaId;
        this.period = period;
        this.metaDataFile = metaDataFile;
    }

    /**
     * No data type of an event type (EventTypes.xml) names edited data.
     */
    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        return false;
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        return TextUtils.equals(areaId, this.areaId) && period.isAnyTimeCommon(this.period);
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

    @Override
    public long getDataSetCreationTime() {
        return creationTime;
    }
}
