package nl.ixvodex.archive.harvest;

public interface AbstractProvider
{
	/** Returns the abstract describing the file's contents.
	 */
	String getAbstract();
}
