/*
 * Loads the event type definitions from EventTypes.xml into a map from id to ArchiveEventType, and
 * serves lookups and a name-sorted array. When the file does not exist, createFromFile returns the
 * shared NONE instance, backed by an empty map. isNone is true only for that instance, not for a
 * loaded file that defines no event types.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.EventTypeComplexType;
import nl.ixvodex.fews.castor.archive.EventTypesComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveDataTypeSimpleType;
import nl.ixvodex.util.None;

public final class ArchiveEventTypes implements None
{

    public static final ArchiveEventTypes NONE = new ArchiveEventTypes();
    private static final Pattern SPACE_PATTERN = Pattern.compile(" ", Pattern.LITERAL);

    private final Map<String, ArchiveEventType> map;

    /**
     * Keeps the given map itself, so later changes the caller makes to it show through here.
     */
    public ArchiveEventTypes(Map<String, ArchiveEventType> map)
    {
        this.map = map;
    }

    public ArchiveEventTypes()
    {
        this.map = Collections.emptyMap();
    }

    /**
     * Returns null for an unknown id.
     */
    public ArchiveEventType getArchiveEventType(String eventTypeId)
    {
        return map.get(eventTypeId);
    }

    public ArchiveEventType[] toArray()
    {
        ArchiveEventType[] array = map.values().toArray(new ArchiveEventType[map.size()]);
        Arrays.sort(array);
        return array;
    }

    public static ArchiveEventTypes createFromFile(File file) throws IOException
    {
        if(!file.exists())
        {
            return NONE;
        }
        EventTypesComplexType eventTypesComplexType = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(file)), file.getPath(), EventTypesComplexType.class);
        Map<String, ArchiveEventType> map = new HashMap<>();

        for(int i = 0; i < eventTypesComplexType.getEventTypeCount(); i++)
        {
            ArchiveEventType eventType = createFromCastor(eventTypesComplexType.getEventType(i));
            // A repeated id replaces the earlier entry, so the last definition in the file wins.
            map.put(eventType.getId(), eventType);
        }
        return new ArchiveEventTypes(map);
    }

    private static ArchiveEventType createFromCastor(EventTypeComplexType eventTypeComplexType)
    {

        String id = eventTypeComplexType.getId();
        // Falls back to the id when no name is given, which keeps name-based compareTo free of
        // nulls.
        String name = eventTypeComplexType.getName() != null ? eventTypeComplexType.getName() : eventTypeComplexType.getId();
        ArchiveEventType eventType = new ArchiveEventType(id, name, eventTypeComplexType.getHistoricalEvent());
        for(ArchiveDataTypeSimpleType archiveDataTypeSimpleType : eventTypeComplexType.getDateType())
        {
            // Maps the XML data type to the enum by upper-casing it and replacing each space with
            // an underscore, e.g. "model states" becomes MODEL_STATES; a value with no matching
            // constant makes valueOf throw IllegalArgumentException.
            eventType.add(ArchiveEventType.ArchiveDataType.valueOf(SPACE_PATTERN.matcher(archiveDataTypeSimpleType.toString().toUpperCase()).replaceAll(Matcher.quoteReplacement("_"))));
        }

        return eventType;
    }

    @Override
    public boolean isNone()
    {
        return this == NONE;
    }
}
