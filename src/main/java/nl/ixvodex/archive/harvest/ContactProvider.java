package nl.ixvodex.archive.harvest;

public interface ContactProvider
{
	/**
	 * Returns the email address of the responsible party.
	 */
	String getEmail();

	/**
	 * Returns the name of the responsible party.
	 */
	String getOrganisationName();
}
