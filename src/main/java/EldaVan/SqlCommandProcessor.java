/*
 * Always answers with an OkPacket built from 0, passing the session and the moreResults flag on to
 * OkResult.
 */
package EldaVan;

/**
 * The answer to a protocol command the MySQL server supports without SQL (COM_PING, ...): OK.
 */
public class SqlCommandProcessor extends OkResult
{
	public SqlCommandProcessor(Session session, MySqlSession connection, boolean moreResults)
	{
		super(session, new OkPacket(0), moreResults);
	}
}
