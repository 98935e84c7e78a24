/*
 * Binds a script's commands to one fixed ConnectionSettings, set at construction and never
 * replaced.
 */
package EldaVan;

/**
 * Where a script's commands run: the connection whose statements they execute.
 */
public class Channel
{
	private final ConnectionSettings connection;

	public Channel(ConnectionSettings connection)
	{
		this.connection = connection;
	}

	public ConnectionSettings getConnection()
	{
		return connection;
	}
}
