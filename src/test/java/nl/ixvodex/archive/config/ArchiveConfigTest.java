/*
 * Tests that ArchiveConfig reads a folder of XML files in the fews archive namespace and exposes
 * its areas, sources, event types, data-type source mappings and NetCDF storage settings. The
 * tests also check that Areas built from a file that does not exist still accepts ids. Each test
 * writes its files into a JUnit temporary folder before it builds the objects under test, because
 * the files are read at construction.
 */
package nl.ixvodex.archive.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper.MetaDataType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveConfigTest
{
    /**
     * Wraps the content in an XML declaration and a root element in the archive namespace, so
     * callers pass only the inner elements; Files.writeString creates the file or truncates an
     * existing one.
     */
    private static void write(File dir, String name, String root, String content) throws Exception
    {
        Files.writeString(new File(dir, name).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root
                + " xmlns=\"http://www.ixvodex.nl/fews/archive\">" + content + "</" + root + ">");
    }

    @Test
    void loadsTheConfigurationFolder(@TempDir File dir) throws Exception
    {
        write(dir, "Areas.xml", "areas", "<area><id>north</id><name>North</name></area><area><id>south</id><name>South</name></area>");
        // Sources.xml declares one plain source and one mapped source; the count of two below
        // shows that mapped sources are returned alongside plain ones.
        write(dir, "Sources.xml", "sources", "<source><id>radar</id><name>Radar</name></source>"
                + "<mappedSource><id>all</id><name>All</name><mappedSourceId>radar</mappedSourceId></mappedSource>");
        write(dir, "EventTypes.xml", "eventTypes", "<eventType><id>storm</id><historicalEvent>true</historicalEvent>"
                + "<dateType>observed timeseries</dateType><dateType>rating curves</dateType></eventType>");
        // The mapping lists gauge, which Sources.xml never declares, yet gauge is expected among
        // the observed sources below, so a source is produced for each listed id.
        write(dir, "DataTypeInfo.xml", "dataTypeInfo", "<dataTypeSourcesMapping><dataTypeId>observed</dataTypeId>"
                + "<sourceElements><sourceId>radar</sourceId><sourceId>gauge</sourceId></sourceElements></dataTypeSourcesMapping>");
        // The first storage has no attribute mapping; the second one's mapping must not leak into the third.
        write(dir, "ExternalStorages.xml", "externalStorages",
                "<externalCFCompliantNetCDFStorage><id>plain</id><timeSeriesType>external forecasting</timeSeriesType></externalCFCompliantNetCDFStorage>"
                + "<externalCFCompliantNetCDFStorage><id>mapped</id><timeSeriesType>external historical</timeSeriesType>"
                + "<attributeMapping><moduleInstanceId>mi</moduleInstanceId><areaId>area</areaId></attributeMapping>"
                + "<attribute><id>a1</id><name>height</name></attribute></externalCFCompliantNetCDFStorage>"
                + "<externalCFCompliantNetCDFStorage><id>last</id><timeSeriesType>external forecasting</timeSeriesType></externalCFCompliantNetCDFStorage>");

        ArchiveConfig config = new ArchiveConfig(dir);

        assertArrayEquals(new String[]{"north", "south"}, config.getAreas().toIdsArray());
        assertEquals("north", config.getAreas().getArea("north").getAreaId());
        assertEquals(2, config.getSources().toArray().length);
        ArchiveEventType storm = config.getArchiveEventTypes().getArchiveEventType("storm");
        // The storm event type has no name element, so the expected name equals its id.
        assertEquals("storm", storm.getName());
        // The dateType values "observed timeseries" and "rating curves" switch on the matching
        // flags; no simulated dateType is given, hence the false below.
        assertTrue(storm.isHistoricalEvent() && storm.hasObservedTimeSeries() && storm.hasRatingCurves());
        assertEquals(false, storm.hasSimulatedTimeSeries());
        Source[] observedSources = config.getDataTypeInfos().createSourcesForDataType(MetaDataType.observed, config.getSources());
        // Both sides are sets, so the order in which sources come back does not matter.
        assertEquals(Set.of("radar", "gauge"), Set.of(Arrays.stream(observedSources).map(Source::getSourceId).toArray()));

        assertEquals("external forecasting", config.getNetcdfStorageServerConfig("plain").getNetcdfStorageType());
        assertEquals("mi", config.getNetcdfStorageServerConfig("mapped").getAttributeForModuleInstanceId());
        assertEquals(Map.of("a1", "height"), config.getNetcdfStorageServerConfig("mapped").getAttributes());
        assertNull(config.getNetcdfStorageServerConfig("last").getAttributeForAreaId());
        // Only the "mapped" storage declares an areaId attribute, so the collected set holds just
        // "area".
        assertEquals(Set.of("area"), config.getAreaAttributeIds());
        // An unknown id gives the shared NONE instance, compared by identity, instead of null.
        assertSame(NetcdfStorageServerConfig.NONE, config.getNetcdfStorageServerConfig("unknown"));
    }

    @Test
    void areasOfAMissingFileTakeAddedIds(@TempDir File dir) throws Exception
    {
        // Areas.xml is never written in this folder, so the areas start empty and addAreasById
        // alone supplies "north".
        Areas areas = Areas.createFromFile(new File(dir, "Areas.xml"));
        areas.addAreasById(Set.of("north"));
        assertArrayEquals(new String[]{"north"}, areas.toIdsArray());
        assertEquals(0, Areas.NONE.toIdsArray().length);
    }
}
