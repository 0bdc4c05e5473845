/*
 * Keeps DataTypeInfo entries keyed by data type id, loaded from a castor configuration file. The
 * entries are held in two forms: an insertion-ordered map for lookup by name, and an array for
 * index-based access through UnmodifiableList. createFromFile parses the file and drops duplicate
 * ids, and getCastorObject writes the entries back in array order. createSourcesForDataType
 * combines this registry with a Sources registry to turn an archive metadata type into its
 * configured Source objects. NONE is returned for a missing or empty file.
 */
package nl.ixvodex.archive.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DataTypeInfoComplexType;
import nl.ixvodex.fews.castor.archive.DataTypeSourcesMappingComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.UnmodifiableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataTypeInfos implements UnmodifiableList<DataTypeInfo>, None {
    public final static Clasz<DataTypeInfos> clasz = Clasz.get(DataTypeInfos.class);
    private final static Logger log = LogManager.getLogger();

    public static final DataTypeInfos NONE = new DataTypeInfos();
    private final Map<String, DataTypeInfo> map;
    private final DataTypeInfo[] array;

    @NoneConstructor(ReferencesOtherNones.NO)
    private DataTypeInfos() {
        map = Collections.emptyMap();
        array = Clasz.get(DataTypeInfo.class).emptyArray();
    }

    private DataTypeInfos(Map<String, DataTypeInfo> map) {
        this.map = map;
        // The array follows the map's iteration order, which for the LinkedHashMap built in
        // createFromFile is the order of the file.
        array = DataTypeInfo.clasz.newArrayFrom(map.values());
    }

    public DataTypeInfos(List<DataTypeInfo> dataTypeInfos) {
        Arguments.require.notNull(dataTypeInfos);
        // The array keeps every list element, while the map keeps only the last entry per id, so
        // with duplicate ids size() can exceed the number of distinct ids.
        array = DataTypeInfo.clasz.newArrayFrom(dataTypeInfos);
        map = new LinkedHashMap<>(dataTypeInfos.size());
        for (DataTypeInfo dataTypeInfo : array)
            map.put(dataTypeInfo.getId(), dataTypeInfo);
    }

    public static DataTypeInfos createFromFile(File dataTypeInfoFile) throws IOException {
        Arguments.require.notNull(dataTypeInfoFile);
        // A missing file is not an error: callers get NONE, whose lookups all miss.
        if (!dataTypeInfoFile.exists())
            return NONE;
        DataTypeInfoComplexType castorObject = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(dataTypeInfoFile)), dataTypeInfoFile.getPath(), DataTypeInfoComplexType.class);
        // A file without any mapping also yields NONE rather than an empty registry.
        if (castorObject.getDataTypeSourcesMappingCount() < 1)
            return NONE;
        Map<String, DataTypeInfo> map = new LinkedHashMap<>(castorObject.getDataTypeSourcesMappingCount());
        for (int i = 0; i < castorObject.getDataTypeSourcesMappingCount(); ++i) {
            DataTypeInfo dataType = DataTypeInfo.createFromCastor(castorObject.getDataTypeSourcesMapping(i));
            // The first occurrence of an id wins; later occurrences are logged and skipped.
            if (map.get(dataType.getId()) != null)
                log.error("Duplicate dataType id " + dataType.getId() + " in " + dataTypeInfoFile.getAbsolutePath());
            else
                map.put(dataType.getId(), dataType);
        }
        return new DataTypeInfos(map);
    }

    public boolean contains(String dataTypeName) {
        Arguments.require.notNull(dataTypeName);
        return map.get(dataTypeName) != null;
    }

    public DataTypeInfo get(String dataTypeName) {
        Arguments.require.notNull(dataTypeName);
        // Returns null for unknown names, unlike the metadata-type overload, which returns
        // DataTypeInfo.NONE.
        return map.get(dataTypeName);
    }

    public DataTypeInfo get(OpenArchiveMetaDataWrapper.MetaDataType metaDataType) {
        Arguments.require.notNull(metaDataType);
        String dataTypeName = metaDataType.toString();
        // The lookup uses the enum constant's toString. An unknown type gives DataTypeInfo.NONE,
        // so callers can chain calls without null checks.
        if (contains(dataTypeName))
            return get(dataTypeName);
        return DataTypeInfo.NONE;
    }

    public Source[] createSourcesForDataType(OpenArchiveMetaDataWrapper.MetaDataType datatype, Sources allSources) {
        // All simulated variants share the configuration of the simulated entry. If that entry is
        // absent, the NONE fallback makes the result an empty array.
        if (OpenArchiveMetaDataWrapper.isSimulated(datatype))
            datatype = OpenArchiveMetaDataWrapper.MetaDataType.simulated;
        return get(datatype).createSources(allSources);
    }

    public DataTypeInfoComplexType getCastorObject() {
        DataTypeSourcesMappingComplexType[] castorObjects = new DataTypeSourcesMappingComplexType[array.length];
        for (int i = 0; i < array.length; ++i)
            castorObjects[i] = array[i].getCastorObject();
        DataTypeInfoComplexType castorObject = new DataTypeInfoComplexType();
        castorObject.setDataTypeSourcesMapping(castorObjects);
        return castorObject;
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public DataTypeInfo get(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size()-1.
        return array[index];
    }

    @Override
    public boolean contains(DataTypeInfo o) {
        return ObjectArrayUtils.contains(array, o);
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
