/*
 * Extends the general settings into the context a statement runs in. The factories, formatter and
 * capabilities are made with the object, while the executor and the log are made on first use
 * under the object's lock. Tables resolve through getTableProvider, which picks a system table, a
 * user view, the cache or the API reader, and getColumns likewise puts views ahead of metadata.
 * The second constructor serves settings without a connection: it records each set value and
 * reports it to a listener. close marks the settings closed and closes the cache.
 */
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
	private final ProviderOperationCaller restTables = new ProviderOperationCaller(this);
	private final UserDefinedViews userViews = new UserDefinedViews(this);
	/**
	 * Field initializers run in the order written, so restTables must be declared above cache;
	 * otherwise cache would be given null.
	 */
	private final TableCache cache = new TableCache(this, restTables);
	private final ValueFormatter valueFormatter = new ValueFormatter();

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

	/**
	 * Made once and shared by every later caller; synchronized so two threads cannot each build
	 * one.
	 */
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
		// Verbosity is read only when the log is first made, so changing it later leaves the
		// existing log's level as it was.
		if (logger == null)
		{
			logger = new ConnectionLog(getInt("Verbosity", 1), this);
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
		// isOpen reports false from here on, even if closing the cache throws.
		open = false;
		cache.close();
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
	 * The provider of a table's rows: a system table of the engine, else a view of UserDefinedViews,
	 * else, for a table of the data
	 * source, the provider that reads it through the Talkdesk API, through the cache database with
	 * AutoCache or Offline (not for the Sys_ tables, which hold no API rows); null for an unknown table.
	 */
	public TableProvider getTableProvider(ColumnRef table)
	{
		// A system table wins even over a user view of the same name, since the view is only
		// looked up when no system table is found.
		TableProvider system = SystemTables.find(table.getSchema(), table.getName());
		try
		{
			if (system == null && userViews.getQuery(table.getName()) != null)
			{
				return userViews;
			}
			// For example, with AutoCache set, a table named Calls that has metadata goes to
			// cache, while Sys_Calls goes to restTables. A name with no system table and no
			// metadata returns system, which is null.
			return system != null || getMetadata(table.getName()) == null ? system
				: (getBoolean("AutoCache", false) || getBoolean("Offline", false)) && !table.getName().toLowerCase().startsWith("sys_") ? cache : restTables;
		}
		catch (Exception e)
		{
			// Any failure looking up views, metadata or settings gives null, the same answer as
			// for an unknown table.
			return null;
		}
	}

	/**
	 * The columns of a table or view, those of a view of UserDefinedViews too.
	 */
	@Override
	public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception
	{
		// Views are consulted only for names that are no system table, and the metadata's columns
		// are used when the view lookup returns null.
		ColumnMeta[] view = SystemTables.find(schema, table) == null ? userViews.getColumns(schema, table) : null;
		return view != null ? view : super.getColumns(catalog, schema, table);
	}

	public UserDefinedViews getUserViews()
	{
		return userViews;
	}

	/**
	 * A setting, named ignoring case, else the entry of that name in the Other setting (as in
	 * Other="BaseURL=http://127.0.0.1:8089"), else null.
	 */
	public String getSetting(String name) throws ConfigException
	{
		String value = getString(name);
		String other = getString("Other");
		// A directly set value always wins; Other is parsed only when the name is not set and
		// Other holds text.
		if (value == null && !StringUtils.isBlank(other))
		{
			java.util.Hashtable<String, String> entries = ValueEncoder.parseConnectionString(other);
			for (String key : entries.keySet())
			{
				// Keys match ignoring case, so Other="baseurl=x" answers getSetting("BaseURL")
				// with x; when several keys match, the last one the loop visits is kept.
				value = key.equalsIgnoreCase(name) ? entries.get(key) : value;
			}
		}
		return value;
	}

	/**
	 * Rows read page by page are checked for the keys of the page before; the driver always checks.
	 */
	public boolean isKeyCheckDisabled()
	{
		return false;
	}

	public boolean isEnabled(ConnectionOption option)
	{
		return getOption(option, false);
	}

	/**
	 * The tables of a statement's FROM clause (with their joins) that match the pattern, by name,
	 * with their metadata; tables of no data source table (derived tables, system tables) are left
	 * out.
	 */
	public java.util.Hashtable<String, TableMetadata> getTables(RowSource statement, Wildcards pattern) throws ConfigException
	{
		java.util.Hashtable<String, TableMetadata> tables = new java.util.Hashtable<String, TableMetadata>();
		// Walks the join chain from the first FROM table, each step moving to the table the
		// current join brings in, until a table has no join.
		for (ColumnRef t = statement.from(); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
		{
			TableMetadata metadata = t.isTable() && pattern.matches(t.getName()) ? getMetadata(t.getName()) : null;
			if (metadata != null)
			{
				// Entries are keyed by the metadata's table name, so a table joined twice gives
				// one entry.
				tables.put(metadata.getTableName(), metadata);
			}
		}
		return tables;
	}

	/**
	 * The columns of each table of a statement, by table name, for the key columns they hold.
	 */
	public java.util.Hashtable<String, TypeMap> getKeyMap(SqlVisitor statement) throws ConfigException
	{
		java.util.Hashtable<String, TypeMap> keys = new java.util.Hashtable<String, TypeMap>();
		// A statement that is no RowSource yields an empty map rather than null.
		if (statement instanceof RowSource)
		{
			java.util.Hashtable<String, TableMetadata> tables = getTables((RowSource) statement, Wildcards.parse("*=*"));
			for (String name : tables.keySet())
			{
				keys.put(name, tables.get(name).getTypeMap());
			}
		}
		return keys;
	}

	/**
	 * Writes parameter values as the data source reads them.
	 */
	public ValueFormatter getValueFormatter()
	{
		return valueFormatter;
	}

	/**
	 * Whether a query the parser cannot read may still be sent as it is: the engine runs only what
	 * it parsed.
	 */
	public boolean allowsUnparsedQuery()
	{
		return false;
	}

	/** Settings a remoting provider hands to its sessions (see MySqlProvider). */
	public static final String MAX_CONNECTIONS = "MaxConnections";
	public static final String MAX_SESSIONS = "MaxSessions";
	public static final String USE_SECURITY_CONTEXT = "UseSecurityContext";
	public static final String OPTIONAL_FLAG = "OptionalFlag";
	/**
	 * Null under the connection constructor, so only settings built with a listener report their
	 * changes.
	 */
	private SettingsListener listener;
	private final java.util.Hashtable<String, String> properties = new java.util.Hashtable<String, String>();

	/**
	 * Settings of no connection, such as a remoting provider's: the listener hears of each change.
	 */
	public ConnectionSettings(SettingsListener listener)
	{
		this(new ProviderConnection("", new java.util.Hashtable()));
		this.listener = listener;
	}

	@Override
	public void set(String name, String value)
	{
		super.set(name, value);
		// Hashtable takes no null name or value, so set with a null value throws
		// NullPointerException here.
		properties.put(name, value);
		if (listener != null)
		{
			// The listener is told only after both the settings and properties hold the new value.
			listener.onEvent(name, value);
		}
	}

	public boolean contains(String name)
	{
		// True only when getString finds a value, so a name known only through Other is not found
		// here.
		return getString(name) != null;
	}

	/**
	 * The settings set on these settings, by the names they were set with.
	 */
	public java.util.Hashtable<String, String> getProperties()
	{
		// A copy, so callers may change it without touching these settings.
		return new java.util.Hashtable<String, String>(properties);
	}
}
