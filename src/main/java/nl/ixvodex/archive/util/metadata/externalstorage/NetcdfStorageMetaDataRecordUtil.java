package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.List;

public final class NetcdfStorageMetaDataRecordUtil 
{
	private NetcdfStorageMetaDataRecordUtil()
	{
	}
	// returns the constant step between consecutive times, or 0 when the times are not equidistant
	public static long getRegularTimeStep(List<Long> timeList){
	  if (timeList.isEmpty() || timeList.size() == 1) return 0L;
	  final long timeStep = timeList.get(1) - timeList.get(0);
	  for (int i = 1; i < timeList.size(); i++)  if (timeList.get(i) - timeList.get(i-1) != timeStep) return 0L;
	  return timeStep;
	}
}
