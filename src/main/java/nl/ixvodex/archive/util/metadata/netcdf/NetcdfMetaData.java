package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;

public interface NetcdfMetaData {
	int netcdfFileCount();

	NetcdfContent getNetcdf(int index);

	NetcdfContent getNetcdf(String netcdfFileId);

	File getMetaDataFile();

	long getCreationTimeNetcdfFile(String netcdfFileId);

	// Catalogue-record content shared by the kinds that hold netcdf files.

	/** @return the area ids of the netcdf files */
	default Set<String> getNetcdfAreaIds() {
		Set<String> areaIds = new LinkedHashSet<>();
		for (int i = 0; i < netcdfFileCount(); i++)
			if (getNetcdf(i).getAreaId() != null) areaIds.add(getNetcdf(i).getAreaId());
		return areaIds;
	}

	/** @return the period covering every netcdf file, null when there is none */
	default Period getNetcdfPeriod() {
		long startTime = Long.MAX_VALUE;
		long endTime = Long.MIN_VALUE;
		for (int i = 0; i < netcdfFileCount(); i++) {
			startTime = Math.min(startTime, getNetcdf(i).getPeriod().getStartTime());
			endTime = Math.max(endTime, getNetcdf(i).getPeriod().getEndTime());
		}
		return netcdfFileCount() == 0 ? null : new Period(startTime, endTime);
	}

	/** @return header=PARAMETER;LOCATION and thresholdCrossing=ID keywords of the netcdf files */
	default List<String> getNetcdfKeyWords() {
		Set<String> keyWords = new LinkedHashSet<>();
		for (int i = 0; i < netcdfFileCount(); i++) {
			NetcdfContent content = getNetcdf(i);
			for (String parameterId : content.getParameters())
				for (String locationId : content.getLocations(new String[]{parameterId}))
					keyWords.add("header=" + parameterId + ';' + locationId);
			for (ThresholdCrossings crossings : content.getTimeSeriesStatistics().getThresholdCrossings())
				for (String thresholdId : crossings.getThresholdCrossingIds())
					keyWords.add("thresholdCrossing=" + thresholdId);
		}
		return new ArrayList<>(keyWords);
	}

	/** @return the netcdf files with resource type timeseries_grid or timeseries_scalar */
	default List<Box<String, String>> getNetcdfFiles() {
		List<Box<String, String>> files = new ArrayList<>();
		for (int i = 0; i < netcdfFileCount(); i++) {
			ResourceType type = getNetcdf(i).getValueType() == ValueType.GRID ? ResourceType.timeseries_grid : ResourceType.timeseries_scalar;
			files.add(new Box<>(getNetcdf(i).getUrl(), type.toString()));
		}
		return files;
	}
}
