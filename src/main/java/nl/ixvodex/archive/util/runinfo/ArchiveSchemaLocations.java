/*
 * Builds a schemaLocation value: a fixed namespace, a space, then the base schema location with
 * the given file name appended.
 */
package nl.ixvodex.archive.util.runinfo;

public final class ArchiveSchemaLocations {

    private static String url = "https://docs.vendor.example/schemas/version1.0/archive-schemas/";

    private ArchiveSchemaLocations() {
    }

    public static String get(String schema) {
        return "http://www.ixvodex.nl/fews/archive " + url + schema;
    }
}
