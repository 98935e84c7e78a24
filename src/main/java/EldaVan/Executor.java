package EldaVan;

import java.sql.SQLWarning;

/**
 * Runs the statements of a connection: prepare makes a command of a statement and its parameter
 * values, execute runs it. Executors may form a chain (nextExecutor), each keeping the warnings of
 * what it ran.
 */
public abstract class Executor implements WarningSource
{
	private SQLWarning warning;

	/**
	 * The executor this one hands statements on to, or null.
	 */
	public Executor nextExecutor() throws Exception
	{
		return null;
	}

	/**
	 * A handle for an execution of the statement.
	 */
	public ExecutionHandle createHandle(ExecutionParams params) throws Exception
	{
		return new ExecutionHandle();
	}

	public abstract QueryCommand prepare(ExecutionParams params) throws Exception;

	/**
	 * Runs the command on the connection with the options.
	 */
	public abstract Result execute(QueryCommand command, ConnectionSettings connection, QueryOptions options) throws Exception;

	/**
	 * Runs the command for a session: on the session's connection, with the command's options.
	 */
	public Result execute(QueryCommand command, Session session, int flags) throws Exception
	{
		return execute(command, (ConnectionSettings) session.getSettings(), command.getOptions());
	}

	/**
	 * Adds a warning to the chain of this executor.
	 */
	protected void addWarning(SQLWarning w)
	{
		warning = JdbcUtil.chain(warning, w);
	}

	@Override
	public void clear()
	{
		warning = null;
	}

	@Override
	public SQLWarning getWarning()
	{
		return warning;
	}

	/**
	 * Runs the command with the parameter values (bound as prepare binds them) on the executor's
	 * own connection.
	 */
	public Result execute(QueryCommand command, PropertyList parameters, int flags) throws Exception
	{
		return execute(prepare(new ExecutionParams(command.getParser(), null, 1, parameters, command.getOptions(), command.getHandle())),
			(ConnectionSettings) null, command.getOptions());
	}
}
