/*
 * Adapts a ProviderConnection to the DbContext that the query engine reads. Settings lookups go to
 * the connection, and the boolean and option reads add defaults. Table metadata comes from the
 * connection unless a system table matches first. Several answers are fixed here and cannot be
 * changed by a setting: the function registry, the dialect, the value locale, the number locale
 * and an empty name mapping. A connection string given to setConnectionString overrides the
 * connection's own only in getConnectionString.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The settings of a connection as the query engine reads them, with the metadata of the data
 * source's tables (from the SchemaCatalog scripts, through the provider connection).
 */
public class Settings implements DbContext
{
	private final ProviderConnection connection;

	public Settings(ProviderConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * The columns of a table or view. An unknown table raises an error.
	 */
	public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception
	{
		// System tables are checked first, so a system table hides a data source table of the same
		// name. A null table skips both lookups and ends in the error.
		TableProvider system = table == null ? null : SystemTables.find(schema, table);
		if (system != null)
		{
			return system.getColumns(schema, table);
		}
		TableMetadata metadata = table == null ? null : connection.getMetadata(table);
		if (metadata == null)
		{
			// The message quotes the table as it was given.
			throw ErrorFactory.create(new ErrorRecord(393217, "Invalid object name '" + table + "'."));
		}
		return metadata.getTypeMap().getColumns();
	}

	/**
	 * The functions a statement may call.
	 */
	public FunctionRegistry registryFor(SqlVisitor statement)
	{
		return FunctionRegistry.getDefault();
	}

	/**
	 * The locale values are written in when they go into SQL text: the invariant one.
	 */
	public Locale getValueFormat()
	{
		return Locale.ROOT;
	}

	/**
	 * Names the data source gives columns, by the names the SQL uses: the Talkdesk columns keep their
	 * names, so there are none.
	 */
	public Map<String, String> getNameMapping()
	{
		// A new empty map on every call, so entries a caller adds are not kept.
		return new Hashtable<String, String>();
	}

	public SqlDialect getDialect()
	{
		return SqlDialect.getDefault();
	}

	public boolean getOption(ConnectionOption option, boolean defaultValue)
	{
		// Options are read under the name of their enum constant.
		return getBoolean(option.name(), defaultValue);
	}

	/**
	 * A setting read as true or false; the default when it is not set.
	 */
	public boolean getBoolean(String name, boolean defaultValue)
	{
		String value = getString(name);
		// An unset or blank value gives the default. Any other value is true only when it reads
		// 'true' ignoring case and surrounding spaces, so 'yes' or '1' give false even when the
		// default is true.
		return value == null || value.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * A setting, named ignoring case, or null.
	 */
	public String getString(String name)
	{
		return connection.getString(name);
	}

	/**
	 * The metadata of a table, view or stored procedure of the data source, or null.
	 */
	public TableMetadata getMetadata(String name) throws ConfigException
	{
		return connection.getMetadata(name);
	}

	/**
	 * The script of a table or procedure file (NAME.RSD, NAME.RSB), from the Location folder or
	 * embedded, or null.
	 */
	public String getScript(String fileName) throws ConfigException
	{
		return connection.getScript(fileName);
	}

	/**
	 * The locale the connection shows numbers in: numbers in SQL text are in US form, and the
	 * driver has no setting for another.
	 */
	public LocaleSettings localeSettings()
	{
		return new LocaleSettings(Locale.US);
	}

	/**
	 * The columns of each data source table the converter's statement reads, by lower-case table
	 * name.
	 */
	public Map<String, TypeMap> typeMaps(TableConverter converter) throws Exception
	{
		Map<String, TypeMap> maps = new Hashtable<String, TypeMap>();
		for (ColumnRef table : converter.getTables())
		{
			// Only refs that are tables are looked up. Other refs, and tables without metadata,
			// are left out of the map, so callers must allow for a missing key.
			TableMetadata metadata = table.isTable() ? getMetadata(table.getName()) : null;
			if (metadata != null)
			{
				// Keyed by the lower-case name, so lookups must lower-case too. Two refs to the
				// same table write the same entry.
				maps.put(table.getName().toLowerCase(), metadata.getTypeMap());
			}
		}
		return maps;
	}

	/**
	 * Sets a setting of the connection, named ignoring case.
	 */
	public void set(String name, String value)
	{
		connection.set(name, value);
	}

	/**
	 * The settings of the product outside any connection: none is set, so every option has its
	 * default.
	 */
	public static final Settings current = new Settings(new ProviderConnection("", new Hashtable()));

	/**
	 * Null until setConnectionString is called; setting null again brings back the connection's
	 * own string.
	 */
	private String connectionString;

	/**
	 * An option's value, or the default when it is not set.
	 */
	public String getString(ConnectionOption option, String defaultValue)
	{
		String value = getString(option.name());
		// Unlike getBoolean, a blank value is returned as it is; only an unset option gives the
		// default.
		return value == null ? defaultValue : value;
	}

	/**
	 * The names of the settings that are set.
	 */
	public java.util.Set<String> getNames()
	{
		return connection.getNames();
	}

	/**
	 * The connection string the settings are known by: the one the connection was opened with,
	 * unless another was set.
	 */
	public String getConnectionString()
	{
		return connectionString != null ? connectionString : connection.getConnectionString();
	}

	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}

	/**
	 * Writes dates into SQL text, as DATETIME text.
	 */
	public ValueFormatter getDateFormatter()
	{
		// Creates a new formatter on every call.
		return new ValueFormatter();
	}

	/**
	 * Forgets the cached metadata of a cache type (All, Tables, Views, TableColumns, Procedures,
	 * ProcedureParameters; null for all) or of one table or procedure (SYS_CLEARMETADATACACHE).
	 */
	public void clearMetadata(String cacheType, String name) throws ConfigException
	{
		connection.clearMetadata(cacheType, name);
	}
}
