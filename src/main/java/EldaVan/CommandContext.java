/*
 * Bundles the session, protocol connection and logger into one value, so a CommandFilter
 * constructor takes a single context argument.
 */
package EldaVan;

/**
 * What a command filter works with: the client's session, its protocol connection and the log.
 */
public class CommandContext
{
	/**
	 * Package-private and final, so CommandFilter in the same package reads them directly and they
	 * cannot be replaced after construction.
	 */
	final Session session;
	final MySqlSession connection;
	final Logger logger;

	public CommandContext(Session session, MySqlSession connection, Logger logger)
	{
		this.session = session;
		this.connection = connection;
		this.logger = logger;
	}
}
