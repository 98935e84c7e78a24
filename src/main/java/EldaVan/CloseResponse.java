/*
 * A statement result that sends only an end-of-data packet carrying the status it was given.
 */
package EldaVan;

/**
 * Answers with an end-of-data packet (EOF) of the status.
 */
public class CloseResponse extends StatementResult
{
	private final ResponseStatus status;

	public CloseResponse(ResponseStatus status, Session session)
	{
		// Passes an empty text and null to the parent; the session argument is not kept.
		super("", null);
		this.status = status;
	}

	@Override
	public void send(MySqlSession out) throws Exception
	{
		out.writeEof(status, false);
	}
}
