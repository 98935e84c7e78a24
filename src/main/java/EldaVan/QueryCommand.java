/*
 * Carries a prepared statement to the executor. Parser, bound parameters and handle are fixed at
 * construction, and only the options can be replaced later through setOptions. close hands the
 * handle back by releasing it, and does nothing for a command built without one.
 */
package EldaVan;

/**
 * A command prepared for the executor: the statement with its parameter values bound, the options
 * it runs with and the handle of its execution.
 */
public class QueryCommand
{
	private final SqlParser parser;
	private final PropertyList parameters;
	private QueryOptions options;
	private final ExecutionHandle handle;

	public QueryCommand(SqlParser parser, PropertyList parameters, QueryOptions options, ExecutionHandle handle)
	{
		this.parser = parser;
		this.parameters = parameters;
		this.options = options;
		this.handle = handle;
	}

	public SqlParser getParser()
	{
		return parser;
	}

	public PropertyList getParameters()
	{
		return parameters;
	}

	public QueryOptions getOptions()
	{
		return options;
	}

	public void setOptions(QueryOptions options)
	{
		this.options = options;
	}

	public ExecutionHandle getHandle()
	{
		return handle;
	}

	/**
	 * Ends the command's execution.
	 */
	public void close()
	{
		if (handle != null)
		{
			handle.release();
		}
	}
}
