package EldaVan;

/**
 * The settings of a JDBC connection of the engine, with the type factory its expressions size
 * their results with, and what its statements run with: the statement factory, the executor, the
 * log and the data source's capabilities.
 */
public class ConnectionSettings extends Settings implements DbContext
{
	private final TypeFactory typeFactory = new TypeFactory();
	private final StatementFactory statementFactory = new StatementFactory();
	private final Capabilities capabilities = new Capabilities("select");
	private EtlExecutor executor;
	private ConnectionLog logger;
	private boolean open = true;

	public ConnectionSettings(ProviderConnection connection)
	{
		super(connection);
	}

	public TypeFactory getTypeFactory()
	{
		return typeFactory;
	}

	public boolean getBoolean(ConnectionOption option, boolean defaultValue)
	{
		return getOption(option, defaultValue);
	}

	/**
	 * A setting read as a whole number; the default when it is not set or no number.
	 */
	public int getInt(String name, int defaultValue)
	{
		return StringUtils.toInt(getString(name), defaultValue);
	}

	/**
	 * The executor of a batch; one kind serves every statement, whatever the first one is.
	 */
	public BatchExecutor createExecutor(SqlVisitor prototype)
	{
		return new BatchExecutor(this);
	}

	public synchronized Executor getExecutor()
	{
		if (executor == null)
		{
			executor = new EtlExecutor(this);
		}
		return executor;
	}

	/**
	 * The log, at the connection's Verbosity (1 unless set).
	 */
	public synchronized ConnectionLog getLogger()
	{
		if (logger == null)
		{
			logger = new ConnectionLog(getInt("Verbosity", 1));
		}
		return logger;
	}

	public void log(int level, LogCategory category, String message)
	{
		getLogger().log(level, category, message);
	}

	/**
	 * The engine keeps no work pending between statements: each completes when it runs.
	 */
	public void flushPending()
	{
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
	}

	/**
	 * True for a connection of the remoting daemon; a driver connection is not.
	 */
	public boolean isRemote()
	{
		return false;
	}

	/**
	 * True for a connection to a local cache; a driver connection reads the data source.
	 */
	public boolean isLocal()
	{
		return false;
	}

	public StatementFactory getStatementFactory()
	{
		return statementFactory;
	}

	/**
	 * The rows of the last insert, for generated keys; the data source takes no inserts, so none.
	 */
	public CursorSource getCursorSource()
	{
		return null;
	}

	/**
	 * The data source only answers queries.
	 */
	public Capabilities getCapabilities()
	{
		return capabilities;
	}

	/**
	 * The provider of a table's rows: a system table of the engine, else the provider of the data
	 * source's tables, which this build does not have yet (null).
	 */
	public TableProvider getTableProvider(ColumnRef table)
	{
		return SystemTables.find(table.getSchema(), table.getName());
	}
}
