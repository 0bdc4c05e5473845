/*
 * Collects the RatingCurves entries of one metadata file and answers the MetaData queries over
 * them. Entries are appended with addRatingCurves and then read by index or streamed to get areas
 * and data files. Nothing removes an entry. The whole set matches an area and period when any one
 * entry does, and its dataset creation time is the latest creation time among its entries.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RatingCurvesMetaData implements MetaData {
    private static final Logger log = LogManager.getLogger();
    private final File metaDataFile;
    /**
     * Keeps insertion order and allows duplicates. getRatingCurves(index) and the writer's index
     * loop both rely on this order.
     */
    private final ArrayList<RatingCurves> ratingCurvesList = new ArrayList<>();

    public RatingCurvesMetaData(File metaDataFile) {
        this.metaDataFile = metaDataFile;
    }

    @Override
    public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
        // The answer depends only on the event type and not on the entries held.
        return eventType.hasRatingCurves();
    }

    @Override
    public boolean isPartOf(String areaId, Period period) {
        // Returns at the first matching entry. An empty list returns false.
        for (RatingCurves ratingCurves : ratingCurvesList) {
            if (ratingCurves.isPartOf(areaId, period))
                return true;
        }

        return false;
    }

    public Set<String> getAreas() {
        // The set drops repeats: entries in areas A, A and B give {A, B}.
        return ratingCurvesList.stream().map(RatingCurves::getAreaId).collect(Collectors.toSet());
    }

    @Override
    public String getDataSetType() {
        return MetaDataTypes.ratingcurves.toString();
    }

    @Override
    public Set<String> getAreaIds() {
        return getAreas();
    }

    @Override
    public List<Box<String, String>> getDataFiles() {
        // Builds one Box per entry, in list order with duplicates kept, pairing the entry url with
        // the ratingcurve resource type name.
        return ratingCurvesList.stream().map(r -> new Box<>(r.getUrl(), ResourceType.ratingcurve.toString())).collect(Collectors.toList());
    }

    public boolean isEmpty() {
        return ratingCurvesList.isEmpty();
    }

    public int getRatingCurvesFilesCount() {
        return ratingCurvesList.size();
    }

    public RatingCurves getRatingCurves(int index) {
        return ratingCurvesList.get(index);
    }

    public void addRatingCurves(RatingCurves ratingCurves) {
        ratingCurvesList.add(ratingCurves);
    }

    @Override
    public long getDataSetCreationTime() {
        // Starting at Long.MIN_VALUE makes an empty list return Long.MIN_VALUE. With entry times
        // 100 and 250 the result is 250.
        long dataSetCreationTime = Long.MIN_VALUE;
        for(RatingCurves ratingCurves : ratingCurvesList) {
            if(ratingCurves.getCreationTime() > dataSetCreationTime)
                dataSetCreationTime = ratingCurves.getCreationTime();
        }
        return dataSetCreationTime;
    }

    @Override
    public File getMetaDataFile() {
        return metaDataFile;
    }

}
