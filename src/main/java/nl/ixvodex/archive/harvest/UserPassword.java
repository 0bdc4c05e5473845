/*
 * User name and password for the metadata catalogue server or the SVN repository.
 */
package nl.ixvodex.archive.harvest;

public final class UserPassword
{
	private final String user;
	private final String password;

	public UserPassword(final String user, final String password)
	{
		this.user = user;
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}
