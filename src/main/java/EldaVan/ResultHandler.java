/*
 * Wraps a StatementResult and sends it through the MySqlSession with the more-results flag. It
 * logs at level 2, under the session's connection id, the row count that send returns and the
 * elapsed milliseconds. The timing covers only the send call.
 */
package EldaVan;

/**
 * Sends a statement's result set, telling whether more results follow, and logs how many rows it
 * sent in how long.
 */
public class ResultHandler extends StatementResult
{
	private final Logger logger;
	private final Session context;
	private final StatementResult result;
	private final boolean moreResults;

	public ResultHandler(Logger logger, Session context, StatementResult result, boolean moreResults)
	{
		super("", null);
		this.logger = logger;
		this.context = context;
		this.result = result;
		this.moreResults = moreResults;
	}

	@Override
	public void send(MySqlSession out) throws Exception
	{
		long start = System.currentTimeMillis();
		int rows = result.send(out, moreResults);
		logger.log(2, context.getConnectionId(), MessageTranslator.format("The {0} was successful: {1} affected results ({2} ms).",
			"query", rows, System.currentTimeMillis() - start));
	}
}
