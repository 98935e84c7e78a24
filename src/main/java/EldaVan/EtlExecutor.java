package EldaVan;

/**
 * The executor of a driver connection: it runs queries with the engine (PlanRunner), explains them
 * from their plan, and refuses the statements the data source cannot run.
 */
public class EtlExecutor extends Executor
{
	private final ConnectionSettings settings;

	public EtlExecutor(ConnectionSettings settings)
	{
		this.settings = settings;
	}

	public ConnectionSettings getConnectionSettings()
	{
		return settings;
	}

	/**
	 * Binds the parameter values to the statement; a statement on a whole table becomes a
	 * TRUNCATE of the table.
	 */
	@Override
	public QueryCommand prepare(ExecutionParams params) throws Exception
	{
		ExecutionHandle handle = params.getHandle() != null ? params.getHandle() : createHandle(params);
		SqlParser parser;
		if (params.getTable() != null)
		{
			TruncateClause truncate = new TruncateClause(settings.getDialect());
			truncate.setTable(params.getTable());
			parser = new SqlParser(truncate);
		}
		else
		{
			parser = ParameterBinder.bind(params.getQuery(), params.getParameters());
		}
		QueryCommand command = new QueryCommand(parser, params.getParameters(),
			params.getOptions() != null ? params.getOptions() : new QueryOptions(settings), handle);
		handle.setCommand(command);
		return command;
	}

	@Override
	public Result execute(QueryCommand command, ConnectionSettings connection, QueryOptions options) throws Exception
	{
		// Without a connection (Executor.execute with parameter values) the query runs on this executor's own.
		connection = connection == null ? settings : connection;
		SqlParser parser = command.getParser();
		if (parser.getError() != null)
		{
			throw parser.getError();
		}
		SqlVisitor tree = parser.getStatement();
		if (tree instanceof ExplainClause)
		{
			return explain(((ExplainClause) tree).getQuery(), command, connection);
		}
		if (options != null && options.isExplain())
		{
			return explain(parser, command, connection);
		}
		if (tree instanceof RowSource)
		{
			PlanRunner.Output output = new PlanRunner(connection, command.getParameters(), command.getHandle(), null).run((RowSource) tree);
			return new ListResult(output.columns, output.rows);
		}
		throw SqlException.create(ErrorCategory.STMT, "The query cannot be executed: [{0}] is not supported.", Capabilities.actionOf(tree));
	}

	/**
	 * The plan of a query as rows, without running it.
	 */
	private Result explain(SqlParser query, QueryCommand command, ConnectionSettings connection) throws Exception
	{
		SqlVisitor tree = query == null ? null : query.getStatement();
		if (!(tree instanceof RowSource))
		{
			throw SqlException.create(ErrorCategory.STMT, "EXPLAIN supports only SELECT queries");
		}
		ExplainTracer tracer = new ExplainTracer();
		tracer.traceQuery(command.getHandle(), query.getSql(), true, 0);
		tracer.onError(null, null);
		new PlanRunner(connection, command.getParameters(), command.getHandle(), tracer).run((RowSource) tree);
		return tracer.toResult();
	}
}
