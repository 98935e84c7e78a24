/*
 * Immutable pair of the user name and host of a remoting client, both set once in the constructor.
 */
package EldaVan;

/**
 * The user a remoting client logged on as, and the address it connected from.
 */
public class RemoteUser
{
	private final String name;
	private final String host;

	public RemoteUser(String name, String host)
	{
		this.name = name;
		this.host = host;
	}

	public String getName()
	{
		return name;
	}

	public String getHost()
	{
		return host;
	}
}
