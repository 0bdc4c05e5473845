/*
 * Models one archive event type: an id, a display name, a historical flag and the list of data
 * types it carries, filled by repeated add calls after construction. Each has* query checks for
 * one data type, and hasForecastData combines three of them. Identity and ordering use different
 * fields: equals and hashCode use only the id, while compareTo and toString use the name, so
 * sorted listings follow names but lookups and sets go by id.
 */
package nl.ixvodex.archive.config;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The type of an event.<br>
 * A type can have one or more of the data types listed in {@link ArchiveDataType}.
 */
public final class ArchiveEventType implements Comparable<ArchiveEventType>
{

    public enum ArchiveDataType
    {
        SIMULATED_TIMESERIES,
        OBSERVED_TIMESERIES,
        EXTERNAL_FORECAST_TIMESERIES,
        FORECASTER_NOTES,
        MODIFIERS,
        REPORTS,
        RATING_CURVES,
        MODEL_STATES,
        CONFIGURATION,
        SNAPSHOT,
        PRODUCTS,
        LOGFILES;
    }

    private final String id;
    private final String name;
    private final boolean historicalEvent;
    /**
     * Keeps insertion order and does no checks, so adding the same data type twice stores it
     * twice; the has* checks still work because they only test presence.
     */
    private final ArrayList<ArchiveDataType> dataTypes = new ArrayList<>();

    /**
     * Orders event types by name.
     */
    @Override
    public int compareTo(ArchiveEventType other)
    {
        // Two types with different ids but the same name compare as 0 while not being equal. The
        // name must be non-null; ArchiveEventTypes ensures this by falling back to the id.
        return name.compareTo(other.name);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isHistoricalEvent()
    {
        return historicalEvent;
    }

    public boolean hasModifiers()
    {
        return dataTypes.contains(ArchiveDataType.MODIFIERS);
    }

    public boolean hasModuleStates()
    {
        return dataTypes.contains(ArchiveDataType.MODEL_STATES);
    }

    public boolean hasExternalForecasts()
    {
        return dataTypes.contains(ArchiveDataType.EXTERNAL_FORECAST_TIMESERIES);
    }

    public boolean hasRatingCurves()
    {
        return dataTypes.contains(ArchiveDataType.RATING_CURVES);
    }

    public boolean hasLogs()
    {
        return dataTypes.contains(ArchiveDataType.LOGFILES);
    }

    public boolean hasConfig()
    {
        return dataTypes.contains(ArchiveDataType.CONFIGURATION);
    }

    public boolean hasProducts()
    {
        return dataTypes.contains(ArchiveDataType.PRODUCTS);
    }

    public boolean hasForecasterNotes()
    {
        return dataTypes.contains(ArchiveDataType.FORECASTER_NOTES);
    }

    public boolean hasSnapshot()
    {
        return dataTypes.contains(ArchiveDataType.SNAPSHOT);
    }

    public boolean hasSimulatedTimeSeries()
    {
        return dataTypes.contains(ArchiveDataType.SIMULATED_TIMESERIES);
    }

    public boolean hasObservedTimeSeries()
    {
        return dataTypes.contains(ArchiveDataType.OBSERVED_TIMESERIES);
    }

    public boolean hasReports()
    {
        return dataTypes.contains(ArchiveDataType.REPORTS);
    }

    /**
     * True when any of modifiers, simulated time series or model states is present; a type with
     * only OBSERVED_TIMESERIES and REPORTS gives false.
     */
    public boolean hasForecastData()
    {
        return dataTypes.contains(ArchiveDataType.MODIFIERS) ||
                dataTypes.contains(ArchiveDataType.SIMULATED_TIMESERIES) ||
                dataTypes.contains(ArchiveDataType.MODEL_STATES);
    }

    public ArchiveEventType(String id, String name, boolean historicalEvent)
    {
        this.id = id;
        this.name = name;
        this.historicalEvent = historicalEvent;
    }

    public void add(ArchiveDataType archiveDataType)
    {
        dataTypes.add(archiveDataType);

    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(!(o instanceof ArchiveEventType))
        {
            return false;
        }
        ArchiveEventType other = (ArchiveEventType) o;
        return Objects.equals(id, other.id);
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0, which matches equals, where two null ids count as equal.
        return id != null ? id.hashCode() : 0;
    }

}
