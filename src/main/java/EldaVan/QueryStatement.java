/*
 * Runs a statement as written. execute prepares a command through the executor and stores it in
 * the statement's command field, then hands that command to the executor.
 */
package EldaVan;

/**
 * A statement the executor runs as it is: a query, or a statement the executor refuses when the
 * data source cannot run it.
 */
public class QueryStatement extends Statement
{
	@Override
	public Result execute() throws Exception
	{
		Executor executor = getExecutor();
		this.command = prepare(executor, new ExecutionParams(parser, null, getMode(), parameters, options, getExecutionHandle()));
		return executor.execute(this.command, session, getExecutionFlags());
	}
}
