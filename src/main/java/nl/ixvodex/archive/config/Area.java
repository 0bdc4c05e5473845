package nl.ixvodex.archive.config;

import nl.ixvodex.util.Clasz;

/**
 * An area of the archive, as listed in Areas.xml.
 */
public final class Area implements Comparable<Area>
{
    public static final Clasz<Area> clasz = Clasz.get(Area.class);

    private final String areaId;
    private final String name;

    public Area(String areaId, String name)
    {
        this.areaId = areaId;
        this.name = name;
    }

    public String getAreaId()
    {
        return areaId;
    }

    /**
     * Orders areas by name.
     */
    @Override
    public int compareTo(Area other)
    {
        return name.compareTo(other.name);
    }
}
