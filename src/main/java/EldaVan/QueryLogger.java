/*
 * Writes each statement's SQL to one logger shared by all instances, prefixed by the connection id
 * in brackets, so connection 7 logs "[7] SELECT 1".
 */
package EldaVan;

/**
 * Logs the statements a remoting connection runs, on java.util.logging ("EldaVan.Query", level
 * FINE).
 */
public class QueryLogger
{
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("EldaVan.Query");
	private final String connectionId;

	public QueryLogger(String connectionId)
	{
		this.connectionId = connectionId;
	}

	public void log(SqlParser parser)
	{
		LOGGER.fine("[" + connectionId + "] " + parser.getSql());
	}
}
