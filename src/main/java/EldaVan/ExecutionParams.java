package EldaVan;

/**
 * What a command is prepared from: the statement (or, for a statement on a whole table, the table),
 * its parameter values, the mode it was built in, the options and the handle it runs under (the
 * executor makes one when none is given).
 */
public class ExecutionParams
{
	private final SqlParser query;
	private final ColumnRef table;
	private final int mode;
	private final PropertyList parameters;
	private final QueryOptions options;
	private final ExecutionHandle handle;

	public ExecutionParams(SqlParser query, int mode, QueryOptions options, ExecutionHandle handle)
	{
		this(query, null, mode, new PropertyList(), options, handle);
	}

	public ExecutionParams(ColumnRef table, PropertyList parameters, QueryOptions options, ExecutionHandle handle)
	{
		this(null, table, 1, parameters, options, handle);
	}

	public ExecutionParams(SqlParser query, PropertyList parameters)
	{
		this(query, null, 1, parameters, null, null);
	}

	ExecutionParams(SqlParser query, ColumnRef table, int mode, PropertyList parameters, QueryOptions options,
		ExecutionHandle handle)
	{
		this.query = query;
		this.table = table;
		this.mode = mode;
		this.parameters = parameters == null ? new PropertyList() : parameters;
		this.options = options;
		this.handle = handle;
	}

	public SqlParser getQuery()
	{
		return query;
	}

	/**
	 * The table of a statement on a whole table, else null.
	 */
	public ColumnRef getTable()
	{
		return table;
	}

	public int getMode()
	{
		return mode;
	}

	public PropertyList getParameters()
	{
		return parameters;
	}

	public QueryOptions getOptions()
	{
		return options;
	}

	public ExecutionHandle getHandle()
	{
		return handle;
	}
}
