/*
 * Holds areas keyed by id, loaded from Areas.xml, and hands them out one at a time or as sorted
 * arrays of areas or ids. Unlike ArchiveEventTypes, a missing file gives a new empty Areas instead
 * of NONE. isNone is therefore false for it, and addAreasById can still extend it.
 */
package nl.ixvodex.archive.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ArchiveAreaComplexType;
import nl.ixvodex.fews.castor.archive.AreasComplexType;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;

public final class Areas implements None
{

    public static final Areas NONE = new Areas();

    private final Map<String, Area> idAreaMap;

    public Areas(Map<String, Area> map)
    {
        // Copies the given map, so changes to the caller's map and to this one stay separate.
        idAreaMap = new HashMap<>(map);
    }

    public Areas()
    {
        idAreaMap = Collections.emptyMap();
    }

    public void addAreasById(Set<String> areaIds)
    {
        // For each id not yet known, adds an area whose name is its own id; existing areas keep
        // their names, e.g. known {A} plus {A, B} adds only B, named B.
        areaIds.forEach(areaId -> idAreaMap.putIfAbsent(areaId, new Area(areaId, areaId)));
    }

    public static Areas createFromFile(File xmlFile) throws IOException
    {
        if(!xmlFile.exists())
        {
            return new Areas(new HashMap<>());
        }
        Map<String, Area> areaIdsMap = new HashMap<>();
        AreasComplexType areas = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(xmlFile)), xmlFile.getPath(), AreasComplexType.class);
        for(int i = 0; i < areas.getAreaCount(); i++)
        {
            ArchiveAreaComplexType castorArea = areas.getArea(i);
            String id = castorArea.getId();
            String name = castorArea.getName();
            Area area = new Area(id, name);
            // When the file repeats an id, the first area is kept.
            areaIdsMap.putIfAbsent(area.getAreaId(), area);
        }
        return new Areas(areaIdsMap);
    }

    public Area getArea(String areaId)
    {
        return idAreaMap.get(areaId);
    }

    public Area[] toArray()
    {
        Area[] areasArray = Area.clasz.newArrayFrom(idAreaMap.values());
        Arrays.sort(areasArray);
        return areasArray;
    }


    public String[] toIdsArray()
    {

        String[] areaIdsArray = Clasz.strings.newArrayFrom(idAreaMap.keySet());
        // Sorted in natural String order.
        Arrays.sort(areaIdsArray);
        return areaIdsArray;
    }

    @Override
    public boolean isNone()
    {
        return this == NONE;
    }
}
