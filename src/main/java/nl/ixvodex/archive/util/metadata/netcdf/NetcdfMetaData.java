package nl.ixvodex.archive.util.metadata.netcdf;

import java.io.File;

public interface NetcdfMetaData {
	int netcdfFileCount();

	NetcdfContent getNetcdf(int index);

	NetcdfContent getNetcdf(String netcdfFileId);

	File getMetaDataFile();

	long getCreationTimeNetcdfFile(String netcdfFileId);
}
