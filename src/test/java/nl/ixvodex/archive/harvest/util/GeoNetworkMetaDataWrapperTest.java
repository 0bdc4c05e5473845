package nl.ixvodex.archive.harvest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.runinfo.ArchiveRunInfo;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfoWriter;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The catalogue record content of the kinds whose keywords or files differ from the netcdf default. */
class GeoNetworkMetaDataWrapperTest
{
	@TempDir
	File archive;

	private GeoNetworkMetaDataWrapper read(String schema, String root, String content) throws Exception
	{
		File file = new File(archive, "set/metaData.xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"http://www.ixvodex.nl/fews/archive\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ixvodex.nl/fews/archive http://schemas.example/"
				+ schema + "\"" + content + "</" + root + ">");
		return GeoNetworkMetaDataWrapper.createInstance(file, "http://files", archive.getPath());
	}

	/** Keywords, then "url description" of every transfer option. */
	private static List<String> record(GeoNetworkMetaDataWrapper wrapper)
	{
		// The index selects which identification info getKeywords reads. In the same way, each
		// distribution index must be set before getOnlineResource and getResourceDescription read
		// that option.
		wrapper.setIdentificationInfoIndex(0);
		List<String> record = new ArrayList<>(Arrays.asList(wrapper.getKeywords()));
		for (int i = 0; i < wrapper.getDistributionInfoCount(); i++)
		{
			wrapper.setDistributionInfoIndex(i);
			record.add(wrapper.getOnlineResource() + ' ' + wrapper.getResourceDescription());
		}
		return record;
	}

	@Test
	void simulationCarriesAreaForecastTimeAndItsStatesModifiersReportsAndRunInfo() throws Exception
	{
		new File(archive, "set").mkdirs();
		// The simulation metadata's runInfo element points at this file, so it is written before
		// the wrapper reads the set; closing the writer completes the file.
		try (ArchiveRunInfoWriter writer = new ArchiveRunInfoWriter(new File(archive, "set/runInfo.xml")))
		{
			writer.setRunInfo(new ArchiveRunInfo.Builder().taskRunId("t1").workflowId("Forecast").time0(1_589_270_400_000L)
					.dispatchTime(1_589_270_400_000L).whatIfScenarioInfo(Set.of()).addTimeSeriesSource(Set.of()).build());
		}
		GeoNetworkMetaDataWrapper wrapper = read("simulationMetaData.xsd", "simulationMetaData", " version=\"1.0\"><areaId>north</areaId>"
				+ "<creationTime date=\"2020-05-12\" time=\"09:15:00\"/><runInfo><relativeFilePath>runInfo.xml</relativeFilePath></runInfo>"
				+ "<modifiers><relativeFilePath>modifiers.xml</relativeFilePath></modifiers><reports><relativeFilePath>report.html</relativeFilePath></reports>"
				+ "<states><relativeFilePath>states/Rivers20200512080000.zip</relativeFilePath></states>"
				+ "<netcdf><relativeFilePath>q.nc</relativeFilePath><valueType>grid</valueType><startTime date=\"2020-05-12\"/><endTime date=\"2020-05-20\"/>"
				+ "<header><parameterId>Q</parameterId><locationId>L</locationId></header></netcdf>");

		// Keywords come first in the order type, areaId, header, forecastTime, creationTime. They
		// are followed by the metaData.xml link and then the netcdf, state, modifier, report and
		// runinfo files, each described by its kind.
		assertEquals(List.of("type=simulated", "areaId=north", "header=Q;L", "forecastTime=2020-05-12 08:00", "creationTime=2020-05-12 09:15",
				"http://files/set/metaData.xml metadata", "http://files/set/q.nc timeseries_grid", "http://files/set/states/Rivers20200512080000.zip state",
				"http://files/set/modifiers.xml modifier", "http://files/set/report.html report", "http://files/set/runInfo.xml runinfo"), record(wrapper));
		// The two bounds are 691_200_000 ms, or 8 × 86_400_000, apart, which is the span from the
		// netcdf startTime to its endTime.
		assertEquals(new Period(1_589_241_600_000L, 1_589_932_800_000L), wrapper.getTemporalExtent());
	}

	@Test
	void externalForecastCarriesItsForecastTime() throws Exception
	{
		GeoNetworkMetaDataWrapper wrapper = read("externalForecastMetaData.xsd", "externalForecastMetaData", " version=\"1.0\"><netcdf>"
				+ "<relativeFilePath>f.nc</relativeFilePath><areaId>north</areaId><valueType>scalar</valueType><timeSeriesType>external forecasting</timeSeriesType>"
				+ "<externalForecastTime date=\"2020-05-12\" time=\"06:00:00\"/><creationTime date=\"2020-05-12\" time=\"07:00:00\"/>"
				+ "<startTime date=\"2020-05-12\"/><endTime date=\"2020-05-14\"/></netcdf>");

		// With no header element there is no header keyword, and forecastTime is taken from
		// externalForecastTime.
		assertEquals(List.of("type=externalForecast", "areaId=north", "forecastTime=2020-05-12 06:00", "creationTime=2020-05-12 07:00",
				"http://files/set/metaData.xml metadata", "http://files/set/f.nc timeseries_scalar"), record(wrapper));
	}

	@Test
	void productsCarrySourceAnalysisTimeAndTheirFiles() throws Exception
	{
		GeoNetworkMetaDataWrapper wrapper = read("productsMetaData.xsd", "productsMetaData", "><areaId>north</areaId><sourceId>model</sourceId>"
				+ "<creationTime date=\"2020-05-12\" time=\"10:00:00\"/><analysisTime date=\"2020-05-12\" time=\"09:00:00\"/>"
				+ "<products><relativeFilePath>maps/a.png</relativeFilePath></products>");

		// For products, forecastTime comes from analysisTime, and each products file is linked
		// with the description "products".
		assertEquals(List.of("type=products", "areaId=north", "sourceId=model", "forecastTime=2020-05-12 09:00", "creationTime=2020-05-12 10:00",
				"http://files/set/metaData.xml metadata", "http://files/set/maps/a.png products"), record(wrapper));
	}
}
