package nl.ixvodex.archive.config;

import java.util.Set;

/**
 * A source of archived data, as listed in Sources.xml; a mapped source stands for the source ids it maps.
 */
public final class Source implements Comparable<Source>
{
    private final String sourceId;
    private final String name;
    private final Set<String> mappedSourceIds;

    public Source(String sourceId, String name, Set<String> mappedSourceIds)
    {
        this.sourceId = sourceId;
        this.name = name;
        this.mappedSourceIds = mappedSourceIds;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    /**
     * Orders sources by name.
     */
    @Override
    public int compareTo(Source other)
    {
        return name.compareTo(other.name);
    }
}
