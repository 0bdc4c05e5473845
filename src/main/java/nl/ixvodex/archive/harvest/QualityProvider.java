package nl.ixvodex.archive.harvest;

public interface QualityProvider
{
	/** Returns the original lineage (source) of the meta data
	 */
	String getLineage();
}
