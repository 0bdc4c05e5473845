/*
 * Defines fixed vocabularies of archive metadata kinds and resource kinds, plus one check that
 * groups metadata kinds; constant names are used as they stand, so renaming one changes its name()
 * value.
 */
package nl.ixvodex.archive.harvest.util;

public class OpenArchiveMetaDataWrapper{
    public enum MetaDataType {
        forecasterNotes,
        ratingcurves,
        observed,
        simulated,
        reports,
        modifiers,
        simulated_time_series,
        states,
        externalForecast,
        config,
        snapshot,
        products,
        log_messages,
        edited_data,
    }

    public enum ResourceType {
        timeseries_grid,
        timeseries_scalar,
        state,
        report,
        modifier,
        runinfo,
        metadata,
        config,
        ratingcurve,
        message,
        snapshot,
        products,
    }

    /**
     * Returns true for exactly five kinds: simulated, simulated_time_series, modifiers, states and
     * reports; null or any other kind gives false.
     */
    public static boolean isSimulated(MetaDataType type) {
        if (type == MetaDataType.simulated) return true;
        if (type == MetaDataType.simulated_time_series) return true;
        if (type == MetaDataType.modifiers) return true;
        return type == MetaDataType.states || type == MetaDataType.reports;
    }
}
