/*
 * A statement ready to run, set up by init from the connection and its parsed text. init creates
 * the session, options, capabilities, table and execution handle, so it must run before execute,
 * cancel or close. execute(params) swaps in the parameters, starts the handle with the timeout,
 * checks the parse result, and then hands over to the subclass's execute(). checkPermission and
 * applyParameters are helpers for subclasses while they run.
 */
package EldaVan;

/**
 * A statement of a connection, ready to run: its parsed form, its parameter values and what it runs
 * with. execute(PropertyList) validates it and runs it; subclasses say how it runs.
 */
public abstract class Statement
{
	protected ConnectionSettings connection;
	protected Session session;
	protected SqlParser parser;
	protected QueryOptions options;
	protected Capabilities capabilities;
	/**
	 * The driver has no privileges of its own to check: the data source grants what the token
	 * allows.
	 */
	protected boolean checkPermissions;
	/**
	 * The table the statement acts on, or null.
	 */
	protected ColumnRef table;
	/**
	 * Starts empty. execute(params) replaces the whole list rather than merging into it.
	 */
	protected PropertyList parameters = new PropertyList();
	/**
	 * The command the statement ran last.
	 */
	protected QueryCommand command;
	private int flags;
	private int mode;
	private int queryTimeout;
	/**
	 * Created in init; start, cancel and release all go through it.
	 */
	private ExecutionHandle handle;

	/**
	 * Sets up the statement for the connection; the mode is the parsing mode it was built in.
	 */
	void init(ConnectionSettings connection, SqlParser parser, int mode) throws Exception
	{
		this.connection = connection;
		this.parser = parser;
		this.mode = mode;
		this.session = new Session(connection);
		this.options = new QueryOptions(connection);
		this.capabilities = connection.getCapabilities();
		// The table is derived from the parsed tree before the handle is built.
		this.table = tableOf(parser.getStatement());
		// Built last, because the execution parameters take the options created above.
		this.handle = getExecutor().createHandle(new ExecutionParams(parser, mode, options, null));
	}

	private static ColumnRef tableOf(SqlVisitor statement)
	{
		// Queries and missing statements have no single target table.
		String name = statement == null ? null : statement instanceof RowSource ? null : statement.getTableName();
		if (name == null)
		{
			return null;
		}
		String[] parts = new String[3];
		String qualified = statement.qualifiedTableName != null ? statement.qualifiedTableName : name;
		String[] given = qualified.split("\\.");
		// Parts are filled from the right: db.dbo.t gives [db, dbo, t], dbo.t gives [null, dbo,
		// t], and t gives [null, null, t]. The table name itself always comes from getTableName.
		System.arraycopy(given, 0, parts, 3 - Math.min(3, given.length), Math.min(3, given.length));
		return ColumnRef.of(parts[0], parts[1], name).build();
	}

	public SqlParser getParsed()
	{
		return parser;
	}

	/**
	 * Returns the same list as getParameters.
	 */
	public PropertyList getParams()
	{
		return parameters;
	}

	protected PropertyList getParameters()
	{
		return parameters;
	}

	/**
	 * Runs the statement with the parameter values (the current ones for null).
	 */
	public Result execute(PropertyList params) throws Exception
	{
		// A null leaves the current values in place.
		if (params != null)
		{
			parameters = params;
		}
		// The order is: start the handle, validate, then run.
		handle.start(queryTimeout);
		validate();
		return execute();
	}

	public abstract Result execute() throws Exception;

	/**
	 * Checks the statement before it runs: its text must have parsed.
	 */
	public void validate() throws Exception
	{
		if (parser.getError() != null)
		{
			// Rethrows the error the parser recorded, so nothing runs for text that did not parse.
			throw parser.getError();
		}
	}

	public void setQueryTimeout(int seconds)
	{
		// Read only by the next execute(params), which passes it to the handle.
		queryTimeout = seconds;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getFlags()
	{
		return flags;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * The rows of the data source cannot be changed through a result.
	 */
	public boolean isUpdateable()
	{
		return false;
	}

	/**
	 * Bit 4: a pending error of the connection stops the statement.
	 */
	public int getSafetyFlags()
	{
		return 4;
	}

	public ExecutionHandle getExecutionHandle()
	{
		return handle;
	}

	public MetadataSource getMetadataSource()
	{
		return new DefaultMetadataSource(connection);
	}

	public void cancel()
	{
		handle.cancel();
	}

	public void close()
	{
		handle.release();
	}

	protected Executor getExecutor()
	{
		return connection.getExecutor();
	}

	protected QueryCommand prepare(Executor executor, ExecutionParams params) throws Exception
	{
		return executor.prepare(params);
	}

	/**
	 * Checks a privilege on the statement's table. The data source gives read access only, so any
	 * access above reading (1 and up) is refused.
	 */
	protected void checkPermission(int access, String privilege) throws Exception
	{
		// Access 0 passes; any higher level is refused. The message names the privilege and the
		// qualified table, or an empty name when there is no table.
		if (access > 0)
		{
			throw SqlException.create(ErrorCategory.STMT, "The {0} permission was denied on the table [{1}].", privilege,
				table == null ? "" : table.getQualifiedName());
		}
	}

	protected int getExecutionFlags()
	{
		return flags;
	}

	protected ConnectionLog getLogger()
	{
		return connection.getLogger();
	}

	/**
	 * Checks that every parameter of the tree has a value; the values are bound when the command is
	 * prepared.
	 */
	protected void applyParameters(SqlParser tree) throws Exception
	{
		ParameterBinder.bind(tree, parameters);
	}
}
