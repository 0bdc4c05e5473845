/*
 * Read-only registry of Source objects by id, loaded from a castor sources file. The file lists
 * plain sources and mapped sources, and each mapped source carries the ids it maps to.
 * createFromFile builds the map, getSource answers lookups, and toArray returns a sorted snapshot.
 * NONE stands for a missing file and has no entries.
 */
package nl.ixvodex.archive.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.MappedSourceComplexType;
import nl.ixvodex.fews.castor.archive.SourceComplexType;
import nl.ixvodex.fews.castor.archive.SourcesComplexType;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;

public class Sources implements None {

    public static final Sources NONE = new Sources();
    private final Map<String, Source> idSourcesMapping;

    @NoneConstructor(ReferencesOtherNones.NO)
    private Sources() {
        idSourcesMapping = Collections.emptyMap();
    }

    public Sources(Map<String, Source> idSourcesMapping) {
        // The wrapper is a view, so later changes to the passed map remain visible through this
        // instance.
        this.idSourcesMapping = Collections.unmodifiableMap(idSourcesMapping);
    }

    public static Sources createFromFile(File sourcesFile) throws IOException {
        if (!sourcesFile.exists())
            return NONE;
        Map<String, Source> map = new HashMap<>();
        SourcesComplexType castorObject = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(sourcesFile)), sourcesFile.getPath(), SourcesComplexType.class);
        for (int i = 0; i < castorObject.getSourceCount(); ++i) {
            SourceComplexType castorSource = castorObject.getSource(i);
            String id = castorSource.getId();
            String name = castorSource.getName();
            Source source = new Source(id, name, new HashSet<>());
            // putIfAbsent keeps the first source for an id, so a repeated id later in the file is
            // silently ignored.
            map.putIfAbsent(source.getSourceId(), source);
        }
        if (castorObject.getMappedSource() != null) {
            for (MappedSourceComplexType mappedSource : castorObject.getMappedSource()) {
                String id = mappedSource.getId();
                String name = mappedSource.getName();
                // Set.of builds an immutable set and throws on null or repeated mapped ids.
                Set<String> mappedSourceIds = Set.of(mappedSource.getMappedSourceId());
                // Plain sources are added first, so a mapped source whose id matches a plain one
                // is dropped.
                map.putIfAbsent(id, new Source(id, name, mappedSourceIds));
            }
        }
        return new Sources(map);
    }

    public Source getSource(String id) {
        // Returns null when the id is unknown; DataTypeInfo.createSources relies on that to build
        // a fallback Source.
        return idSourcesMapping.get(id);
    }

    public Source[] toArray() {
        Source[] sources = idSourcesMapping.values().toArray(new Source[idSourcesMapping.size()]);
        // Sorting by Source's natural ordering gives a stable order that does not depend on
        // HashMap iteration.
        Arrays.sort(sources);
        return sources;
    }

    public boolean isNone() {
        return this == NONE;
    }
}
