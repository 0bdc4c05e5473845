/*
 * Reads an archive configuration directory once, at construction, into holders for areas, event
 * types, sources and data type infos, plus a map of NetCDF storage settings keyed by storage id.
 * The constructor loads Areas.xml, EventTypes.xml, Sources.xml and DataTypeInfo.xml through each
 * holder's createFromFile. It then parses ExternalStorages.xml itself, but only if that file
 * exists. After that the object only answers queries: getters return the holders,
 * getNetcdfStorageServerConfig falls back to the NONE config for unknown ids, and three set
 * methods collect the attribute names that storages map to area, source and module instance ids.
 */
package nl.ixvodex.archive.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ExternalStorageComplexType;

public final class ArchiveConfig
{

    private final Areas areas;
    private final Sources sources;
    private final ArchiveEventTypes archiveEventTypes;
    private final DataTypeInfos dataTypeInfos;
    /**
     * Maps each storage id to its settings; only buildExternalStorages fills it, during
     * construction, and it stays empty when ExternalStorages.xml is absent.
     */
    private final Map<String, NetcdfStorageServerConfig> netcdfStorageServerConfig = new HashMap<>();

    /**
     * Files are read in the order of these assignments, with external storages last, and any
     * IOException from one of them aborts construction.
     */
    public ArchiveConfig(File configDir) throws IOException
    {
        areas = getAreas(configDir);
        archiveEventTypes = getArchiveEventTypes(configDir);
        sources = getSources(configDir);
        dataTypeInfos = createDataTypeInfos(configDir);
        buildExternalStorages(configDir);
    }

    private static DataTypeInfos createDataTypeInfos(File configDir) throws IOException
    {
        return DataTypeInfos.createFromFile(new File(configDir, "DataTypeInfo.xml"));
    }

    private static Sources getSources(File configDir) throws IOException
    {
        return Sources.createFromFile(new File(configDir, "Sources.xml"));
    }

    private static ArchiveEventTypes getArchiveEventTypes(File configDir) throws IOException
    {
        return ArchiveEventTypes.createFromFile(new File(configDir, "EventTypes.xml"));
    }

    private static Areas getAreas(File configDir) throws IOException
    {
        return Areas.createFromFile(new File(configDir, "Areas.xml"));
    }

    /**
     * Builds one NetcdfStorageServerConfig for each external CF-compliant NetCDF storage entry; a
     * missing file leaves the map empty instead of failing.
     */
    private void buildExternalStorages(File configDir) throws IOException
    {
        File externalStorageFile = new File(configDir, "ExternalStorages.xml");
        if(externalStorageFile.exists())
        {
            var externalStorages = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(externalStorageFile)), externalStorageFile.getPath(), ExternalStorageComplexType.class);
            for(var i = 0; i < externalStorages.getExternalCFCompliantNetCDFStorageCount(); i++)
            {
                var externalCFCompliantNetCDFStorage = externalStorages.getExternalCFCompliantNetCDFStorage(i);
                // A new builder for each storage, so no storage inherits the attribute mapping of the one before.
                var builder = NetcdfStorageServerConfig.clasz.newBuilder().setAttributeForModuleInstanceId(NetcdfStorageServerConfig.NONE.getAttributeForModuleInstanceId());
                // Without an attribute mapping, the storage keeps the module-instance attribute
                // taken from NONE and the other mapped attributes stay unset; with one, every
                // mapped attribute, the module-instance one included, takes the mapping's value.
                if(externalCFCompliantNetCDFStorage.getAttributeMapping() != null)
                {
                    var attributeMapping = externalCFCompliantNetCDFStorage.getAttributeMapping();
                    builder.setAttributeForModuleInstanceId(attributeMapping.getModuleInstanceId())
                            .setAttributeForTimeStep(attributeMapping.getTimeStepId())
                            .setAttributeForQualifiers(attributeMapping.getQualifiersId())
                            .setAttributeForGridId(attributeMapping.getGridId())
                            .setAttributeForEnsembleId(attributeMapping.getEnsembleId())
                            .setAttributeForSourceId(attributeMapping.getSourceId())
                            .setAttributeForAreaId(attributeMapping.getAreaId());
                }
                builder.setNetcdfStorageType(externalCFCompliantNetCDFStorage.getTimeSeriesType().toString());
                builder.setForecastDateTimePattern(externalCFCompliantNetCDFStorage.getForecastTimeDateTimePattern());

                // Maps attribute id to name; when two attributes share an id, putIfAbsent keeps
                // the first, so ids a and a with names X and Y give {a=X}.
                Map<String, String> map = new HashMap<>();
                for(var attribute : externalCFCompliantNetCDFStorage.getAttribute())
                {
                    map.putIfAbsent(attribute.getId(), attribute.getName());
                }
                builder.setAttributes(map);
                // Likewise, a repeated storage id keeps the first storage's config and drops the
                // later ones without notice.
                netcdfStorageServerConfig.putIfAbsent(externalCFCompliantNetCDFStorage.getId(), builder.build());
            }
        }
    }

    /**
     * Returns distinct, non-null area attribute names across all storages; e.g. two storages
     * mapping areas to "area" and one with no area attribute yield {"area"}; the set is empty when
     * no storages are configured.
     */
    public Set<String> getAreaAttributeIds()
    {
        return netcdfStorageServerConfig.values().stream().map(NetcdfStorageServerConfig::getAttributeForAreaId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public Set<String> getSourceAttributeIds()
    {
        return netcdfStorageServerConfig.values().stream().map(NetcdfStorageServerConfig::getAttributeForSourceId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public Set<String> getModuleInstanceIdAttributeIds()
    {
        return netcdfStorageServerConfig.values()
                .stream()
                .map(NetcdfStorageServerConfig::getAttributeForModuleInstanceId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Never returns null: an id with no configured storage gets the shared NONE config, so callers
     * test for that instead of for null.
     */
    public NetcdfStorageServerConfig getNetcdfStorageServerConfig(String externalForecastDataImportId)
    {
        if(!netcdfStorageServerConfig.containsKey(externalForecastDataImportId))
        {
            return NetcdfStorageServerConfig.NONE;
        }
        return netcdfStorageServerConfig.get(externalForecastDataImportId);
    }

    public Sources getSources()
    {
        return sources;
    }

    public Areas getAreas()
    {
        return areas;
    }

    public ArchiveEventTypes getArchiveEventTypes()
    {
        return archiveEventTypes;
    }

    public DataTypeInfos getDataTypeInfos()
    {
        return dataTypeInfos;
    }


}
