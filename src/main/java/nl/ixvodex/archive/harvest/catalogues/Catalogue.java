package nl.ixvodex.archive.harvest.catalogues;

import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;

public interface Catalogue
{
	/** Updates metadata in the catalogue.
	 */
	void updateMetaData(String id, GeoNetworkMetaDataWrapper metaDataHarvest) throws Exception;

	/** Inserts metadata into the catalogue.
	 */
	String insertMetaData (GeoNetworkMetaDataWrapper metaDataHarvest) throws Exception;

	/** Deletes metadata from the catalogue.
	 */
	void deleteMetaData(String id) throws Exception;
}
