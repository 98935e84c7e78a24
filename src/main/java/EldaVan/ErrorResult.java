package EldaVan;

/**
 * Answers with an error (an ERR packet).
 */
public class ErrorResult extends StatementResult
{
	private final SqlErrorCode error;

	public ErrorResult(Session context, SqlErrorCode error)
	{
		super("", null);
		this.error = error;
	}

	@Override
	public void send(MySqlSession out) throws Exception
	{
		out.writeError(error);
	}
}
