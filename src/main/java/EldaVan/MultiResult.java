/*
 * Sends each statement's result in order and stops right after the first ErrorResult, which is
 * itself sent, so ok, error, ok sends only the first two.
 */
package EldaVan;

/**
 * The answers of the statements of one query text, in order; the client reads none after an
 * error, so none is sent after one.
 */
public class MultiResult extends StatementResult
{
	private final StatementResult[] results;

	public MultiResult(StatementResult[] results)
	{
		super("", null);
		this.results = results;
	}

	@Override
	public void send(MySqlSession out) throws Exception
	{
		for (StatementResult result : results)
		{
			result.send(out);
			if (result instanceof ErrorResult)
			{
				break;
			}
		}
	}
}
