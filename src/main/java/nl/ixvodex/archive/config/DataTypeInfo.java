/*
 * Holds one data type id and the set of source ids configured for it. createFromCastor builds an
 * instance from parsed configuration, getCastorObject turns it back into castor form, and
 * createSources resolves each id against a Sources registry. NONE has a null id and an empty set,
 * so createSources on it yields an empty array.
 */
package nl.ixvodex.archive.config;

import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.fews.castor.archive.DataTypeSourcesMappingComplexType;
import nl.ixvodex.fews.castor.archive.SourceElements;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataTypeInfo implements None {
    public final static Clasz<DataTypeInfo> clasz = Clasz.get(DataTypeInfo.class);
    private final static Logger log = LogManager.getLogger();

    public static final DataTypeInfo NONE = new DataTypeInfo();
    private final String id;
    private final Set<String> sourceIds;

    @NoneConstructor(ReferencesOtherNones.NO)
    private DataTypeInfo() {
        id = null;
        sourceIds = new HashSet<>(0);
    }

    /**
     * The given set is stored as is, so the caller hands over ownership, and addSourceId later
     * adds to that same set.
     */
    private DataTypeInfo(String id, Set<String> sourceIds) {
        this.id = id;
        this.sourceIds = sourceIds;
    }

    public DataTypeInfo(String id) {
        this.id = id;
        sourceIds = new HashSet<>(0);
    }

    static DataTypeInfo createFromCastor(DataTypeSourcesMappingComplexType castorObject) {
        // A mapping with no source elements yields an instance with no source ids rather than
        // failing.
        if (castorObject.getSourceElements() == null)
            return new DataTypeInfo(castorObject.getDataTypeId(), new HashSet<>(0));
        Set<String> newSourceIds = new HashSet<>(castorObject.getSourceElements().getSourceIdCount());
        for (int i = 0; i < castorObject.getSourceElements().getSourceIdCount(); ++i) {
            String sourceId = castorObject.getSourceElements().getSourceId(i);
            // Duplicates are logged and dropped, keeping one copy; for example ids a, b, a give
            // the set {a, b} and one error line.
            if (newSourceIds.contains(sourceId))
                log.error("dataType " + castorObject.getDataTypeId() + " has duplicate source Id  " + sourceId);
            else
                newSourceIds.add(sourceId);
        }
        return new DataTypeInfo(castorObject.getDataTypeId(), newSourceIds);
    }

    public void addSourceId(String sourceId) {
        sourceIds.add(sourceId);
    }

    public String getId() {
        return id;
    }

    public String[] getSourceIds() {
        // A new array is built on every call, in HashSet iteration order, which need not match the
        // order in the configuration file.
        return Clasz.strings.newArrayFrom(sourceIds);
    }

    public DataTypeSourcesMappingComplexType getCastorObject() {
        SourceElements sourceElements = new SourceElements();
        sourceElements.setSourceId(getSourceIds());
        DataTypeSourcesMappingComplexType castorObject = new DataTypeSourcesMappingComplexType();
        castorObject.setDataTypeId(id);
        castorObject.setSourceElements(sourceElements);
        return castorObject;
    }

    public Source[] createSources(Sources allSources) {
        // Each id fills exactly one slot, so the result always has as many entries as there are
        // source ids.
        String[] sourceIds = getSourceIds();
        Source[] sources = new Source[sourceIds.length];
        for (int i = 0; i < sourceIds.length; ++i) {
            Source source = allSources.getSource(sourceIds[i]);
            // unknown source ids get a source that uses the id as its name
            sources[i] = source != null ? source : new Source(sourceIds[i], sourceIds[i], new HashSet<String>());
        }
        return sources;
    }

    @Override
    public String toString() {
        // NONE has a null id, so it is named explicitly; every other instance prints its id.
        if (this == NONE)
            return "NONE";
        return id;
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
