/*
 * Adds indexed access to the module states of a simulation data set on top of the NetCDF metadata
 * view.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import nl.ixvodex.archive.util.metadata.netcdf.NetcdfMetaData;
import nl.ixvodex.archive.util.metadata.states.StateContent;

public interface SimulationMetaDataProvider extends NetcdfMetaData {

  int statesFileCount();

  StateContent getState(int i);
}
