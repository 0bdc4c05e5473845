package nl.ixvodex.archive.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.util.Box;

/**
 * Lists the locations and parameters of NetCDF-storage records, each with the external storages that hold it.
 */
final class NetcdfStorageParameterLocationsParser {

    private NetcdfStorageParameterLocationsParser() {}

    /**
     * @return location id to external storage ids, parameter id to external storage ids
     */
    static Box<Map<String, Set<String>>, Map<String, Set<String>>> parse(List<NetcdfStorageObservedMetaDataRecord> records) {
        Map<String, Set<String>> locations = new HashMap<>();
        Map<String, Set<String>> parameters = new HashMap<>();
        for (NetcdfStorageObservedMetaDataRecord record : records) {
            for (String locationId : record.getLocationIds()) {
                locations.computeIfAbsent(locationId, k -> new HashSet<>()).add(record.getExternalStorageId());
            }
            parameters.computeIfAbsent(record.getParameterId(), k -> new HashSet<>()).add(record.getExternalStorageId());
        }
        return new Box<>(locations, parameters);
    }
}
