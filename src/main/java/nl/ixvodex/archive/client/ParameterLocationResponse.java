package nl.ixvodex.archive.client;

import java.util.Map;
import java.util.Set;

/**
 * Locations and parameters found in the archive: location id to archive location ids, parameter id to archive
 * parameter ids.
 */
public final class ParameterLocationResponse {

    private final Map<String, Set<String>> locations;
    private final Map<String, Set<String>> parameters;

    public ParameterLocationResponse(Map<String, Set<String>> locations, Map<String, Set<String>> parameters) {
        this.locations = locations;
        this.parameters = parameters;
    }

    public Map<String, Set<String>> getLocations() {
        return locations;
    }

    public Map<String, Set<String>> getParameters() {
        return parameters;
    }
}
