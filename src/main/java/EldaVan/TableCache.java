/*
 * Sits in front of an API table provider and decides for each SELECT whether rows come from a JDBC
 * cache database or from the API. select picks the source from Offline and the age that cachedAt
 * reports. It stores fresh API rows through store, then projects the full rows onto the requested
 * columns. open creates the cache connection, its dialect and its executor lazily, and every
 * helper shares them; each statement goes through run with @pN parameters. Column metadata always
 * comes from the API provider, even offline.
 */
package EldaVan;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The cache database of a connection (AutoCache, Offline, CacheTolerance): the JDBC URL of
 * CacheConnection, opened with the driver class of CacheDriver (the MariaDbDriver definition's for
 * a MariaDB URL without one), else a SQLite file at CacheLocation. With AutoCache a SELECT on a
 * Talkdesk table also stores the rows it read from the API in the cache table of the same name,
 * created when missing, its rows replaced by key (all of them when the table was read whole); a
 * table read whole less than CacheTolerance seconds ago is read from the cache instead. Offline
 * reads the cached tables only. The engine applies the query to these rows as to the API's.
 * Values always go to the cache as parameters.
 */
public class TableCache implements TableProvider
{
	/**
	 * The cache table holding when each table was last read whole (milliseconds since 1970).
	 */
	private static final String STATUS = "CacheStatus";
	private final ConnectionSettings settings;
	private final TableProvider api;
	/**
	 * Null until open runs, and again after close; executor and dialect are set with it.
	 */
	private Connection cache;
	private Executor executor;
	private SqlDialect dialect;

	public TableCache(ConnectionSettings settings, TableProvider api)
	{
		this.settings = settings;
		this.api = api;
	}

	@Override
	public ColumnMeta[] getColumns(String schema, String table) throws Exception
	{
		return api.getColumns(schema, table);
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception
	{
		RowSource statement = (RowSource) select.getStatement();
		// The name the query uses is mapped through the connection's metadata to the table name
		// used for both the API and the cache.
		String table = connection.getMetadata(statement.from().getName()).getTableName();
		// Columns come from the API even offline, so cached rows are laid out in the API's column
		// order.
		ColumnMeta[] all = api.getColumns(null, table);
		List<Object[]> rows;
		// The cache is used when Offline is set or the last whole read is newer than
		// CacheTolerance seconds (600 by default), i.e. later than now minus 600000 ms. cachedAt
		// gives 0 without AutoCache, which fails this test.
		if (connection.getBoolean("Offline", false) || cachedAt(table) > System.currentTimeMillis() - 1000L * connection.getInt("CacheTolerance", 600))
		{
			rows = read(table, all);
		}
		else
		{
			// All columns are asked for so the stored rows are complete; every API read then goes
			// to store.
			rows = api.select(connection, select, all, handle);
			// The rows count as the whole table only for a SELECT with no WHERE and no LIMIT; any
			// other read replaces rows by key.
			store(table, all, rows, statement instanceof SelectStatement && ((SelectStatement) statement).getCondition() == null
				&& statement.getLimit() == null);
		}
		// each row with the values of the columns asked for
		Hashtable<String, Integer> positions = positions(all);
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object[] row : rows)
		{
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				Integer at = positions.get(columns[i].getName().toLowerCase());
				// A requested column the API table lacks yields null rather than an error.
				values[i] = at == null ? null : row[at];
			}
			result.add(values);
		}
		return result;
	}

	/**
	 * The rows of the cached table, in the order of the table's columns.
	 */
	private List<Object[]> read(String table, ColumnMeta[] all) throws Exception
	{
		// Reading a never-cached table offline fails here with a storage error.
		if (!exists(table))
		{
			throw SqlException.create(ErrorCategory.STORAGE, "The table [{0}] is not in the cache database: read it once with AutoCache=True"
				+ " before reading it with Offline=True.", table);
		}
		Result result = run("SELECT * FROM " + quote(table));
		List<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			ColumnMeta[] cached = result.getColumns();
			Hashtable<String, Integer> positions = positions(all);
			TypeConverter converter = new TypeConverter();
			while (result.next())
			{
				Object[] row = new Object[all.length];
				for (int i = 0; i < cached.length; i++)
				{
					// Cached columns are matched to the API's by lower-case name. Cache columns
					// the API lacks are ignored, and API columns the cache lacks stay null.
					Integer at = positions.get(cached[i].getName().toLowerCase());
					if (at != null)
					{
						// Each value is converted to the API column's type and precision, so rows
						// look as if read from the API.
						row[at] = converter.convert(result.getValue(i, cached[i].getType()), all[at].getType(), all[at].getPrecision(), settings.getValueFormat());
					}
				}
				rows.add(row);
			}
		}
		finally
		{
			result.close();
		}
		return rows;
	}

	/**
	 * Stores the rows read from the API in the cache table, created when missing: each replaces the
	 * cached row of its key, or, for a table read whole, the rows replace all cached ones and the
	 * time is noted.
	 */
	private void store(String table, ColumnMeta[] all, List<Object[]> rows, boolean whole) throws Exception
	{
		open();
		StringBuilder definitions = new StringBuilder();
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		StringBuilder key = new StringBuilder();
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < all.length; i++)
		{
			// Three parallel lists in column order: definitions for CREATE TABLE, and names plus
			// @p1..@pn placeholders for the INSERT, so placeholder i+1 binds row[i].
			definitions.append(i > 0 ? ", " : "").append(quote(all[i].getName())).append(' ').append(columnType(all[i]));
			names.append(i > 0 ? ", " : "").append(quote(all[i].getName()));
			values.append(i > 0 ? ", " : "").append("@p").append(i + 1);
			if (all[i].isKey())
			{
				keys.add(i);
			}
		}
		// a table without key columns (some reports) is keyed by all of them, nulls matching nulls
		for (int i = keys.isEmpty() ? 0 : all.length; i < all.length; i++)
		{
			keys.add(i);
		}
		for (int k = 0; k < keys.size(); k++)
		{
			String name = quote(all[keys.get(k)].getName());
			// Key parameters are numbered from 1 in keys order, matching keyValues. A key column
			// Id, quoting left out, gives WHERE (Id = @p1 OR Id IS NULL AND @p1 IS NULL).
			key.append(k == 0 ? " WHERE (" : " AND (").append(name).append(" = @p").append(k + 1).append(" OR ").append(name)
				.append(" IS NULL AND @p").append(k + 1).append(" IS NULL)");
		}
		if (!exists(table))
		{
			// Created once from the API columns; an existing cache table is kept as it is.
			run("CREATE TABLE " + quote(table) + " (" + definitions + ")").close();
		}
		if (whole && !exists(STATUS))
		{
			run("CREATE TABLE " + STATUS + " (TableName varchar(255), CachedAt bigint)").close();
		}
		String insert = "INSERT INTO " + quote(table) + " (" + names + ") VALUES (" + values + ")";
		// The deletes and inserts below run in one transaction, so a failure leaves the previous
		// cached rows.
		cache.setAutoCommit(false);
		try
		{
			if (whole)
			{
				// A whole read empties the table first, so rows gone from the API also disappear
				// from the cache.
				run("DELETE FROM " + quote(table)).close();
			}
			for (Object[] row : rows)
			{
				if (!whole)
				{
					Object[] keyValues = new Object[keys.size()];
					for (int k = 0; k < keyValues.length; k++)
					{
						keyValues[k] = row[keys.get(k)];
					}
					// Removes the cached row with the same key values before inserting, so a
					// re-read row is replaced, not duplicated.
					run("DELETE FROM " + quote(table) + key, keyValues).close();
				}
				run(insert, row).close();
			}
			if (whole)
			{
				// One status row per table: the old time is deleted before the new one is
				// inserted.
				run("DELETE FROM " + STATUS + " WHERE TableName = @p1", table).close();
				run("INSERT INTO " + STATUS + " (TableName, CachedAt) VALUES (@p1, @p2)", table, System.currentTimeMillis()).close();
			}
			cache.commit();
		}
		catch (Exception e)
		{
			cache.rollback();
			throw e;
		}
		finally
		{
			// Restored on success and failure alike, because later statements share this
			// connection.
			cache.setAutoCommit(true);
		}
	}

	/**
	 * When the table was last read whole into the cache; 0 when never, or without AutoCache.
	 */
	private long cachedAt(String table) throws Exception
	{
		// Also 0 before any whole read has created the status table.
		if (!settings.getBoolean("AutoCache", false) || !exists(STATUS))
		{
			return 0;
		}
		Result result = run("SELECT CachedAt FROM " + STATUS + " WHERE TableName = @p1", table);
		try
		{
			// Cast to Number and taken as long, so any numeric class the driver returns works.
			return result.next() ? ((Number) result.getValue(0, Types.BIGINT)).longValue() : 0;
		}
		finally
		{
			result.close();
		}
	}

	private boolean exists(String table) throws Exception
	{
		// exists is the first cache access on most paths, so it opens the connection.
		open();
		// The table name goes to the JDBC metadata in the connection's catalog, with any schema
		// accepted.
		try (ResultSet tables = cache.getMetaData().getTables(cache.getCatalog(), null, table, null))
		{
			return tables.next();
		}
	}

	/**
	 * Runs a statement on the cache, the values bound to @p1, @p2, ... in order.
	 */
	private Result run(String sql, Object... values) throws Exception
	{
		PropertyList parameters = new PropertyList();
		for (int i = 0; i < values.length; i++)
		{
			// Named p1, p2, ... to match the @p1, @p2 placeholders the callers write.
			parameters.add(new PropertyEntry("p" + (i + 1), values[i]));
		}
		QueryCommand query = executor.prepare(new ExecutionParams(new SqlParser(sql, null, CrudAction.UNPARSED), 1, null, null));
		try
		{
			// The prepared query is closed at once, but the returned Result stays open, and
			// callers close it, as every call here does.
			return executor.execute(query, parameters, 0);
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * The column's type in CREATE TABLE; MariaDB keeps text and times of milliseconds in text and
	 * datetime(3), as its rows cannot hold many long varchar columns.
	 */
	private String columnType(ColumnMeta column)
	{
		// dialect is set by open, and store calls open before this runs; MySQL here covers both
		// MariaDB and MySQL URLs.
		if (dialect.getName().equals("MySQL") && (column.getType() == Types.VARCHAR || column.getType() == Types.TIMESTAMP))
		{
			return column.getType() == Types.VARCHAR ? "text" : "datetime(3)";
		}
		// Other dialects and types take the definition TableHelper builds from the column.
		return TableHelper.toColumnDefinition(column).type;
	}

	private String quote(String name)
	{
		return dialect.getQuoter().quote(name);
	}

	private static Hashtable<String, Integer> positions(ColumnMeta[] columns)
	{
		Hashtable<String, Integer> positions = new Hashtable<String, Integer>();
		for (int i = 0; i < columns.length; i++)
		{
			// Lower-cased the same way as the lookups in select and read, so the keys line up.
			positions.put(columns[i].getName().toLowerCase(), i);
		}
		return positions;
	}

	/**
	 * Opens the cache database when first needed.
	 */
	private synchronized void open() throws Exception
	{
		// Synchronized and returns early once open, so concurrent first uses open a single
		// connection.
		if (cache != null)
		{
			return;
		}
		String url = settings.getString("CacheConnection");
		String driver = settings.getString("CacheDriver");
		if (StringUtils.isBlank(url))
		{
			// With no CacheConnection, the cache is a SQLite file chosen from CacheLocation by
			// cacheFile.
			url = "jdbc:sqlite:" + cacheFile(settings.getString("CacheLocation")).getPath();
		}
		else if (StringUtils.isBlank(driver) && url.toLowerCase().startsWith("jdbc:mariadb:"))
		{
			// A MariaDB URL with no CacheDriver gets the driver class of the MariaDbDriver
			// definition.
			driver = new MariaDbDriver().getDriverClassName();
		}
		try
		{
			if (!StringUtils.isBlank(driver))
			{
				// Loading the class lets the driver register with DriverManager before
				// getConnection.
				Class.forName(driver);
			}
			cache = DriverManager.getConnection(url);
		}
		catch (ClassNotFoundException e)
		{
			throw SqlException.create(ErrorCategory.STORAGE, e, "The driver class {0} of the cache database is not on the classpath.", driver);
		}
		catch (SQLException e)
		{
			// the URL may hold a password, so it is not in the message
			throw SqlException.create(ErrorCategory.STORAGE, e, "Could not open the cache database: {0}", StringUtils.exceptionMessage(e));
		}
		// The dialect follows the URL: mariadb and mysql URLs take MySQL, and everything else
		// takes Sqlite.
		dialect = SqlDialect.forName(url.toLowerCase().matches("jdbc:(mariadb|mysql):.*") ? "MySQL" : "Sqlite");
		// Every statement sent through run executes on this connection.
		executor = new CacheExecutor(cache);
	}

	public synchronized void close()
	{
		try
		{
			if (cache != null)
			{
				cache.close();
			}
		}
		catch (SQLException e)
		{
			// the connection closes whether or not its cache closes cleanly
		}
		// Cleared even when closing failed, so the next use opens a new connection.
		cache = null;
	}

	/**
	 * Runs a statement on the SQLite file at the location with CacheMetadata: the table and
	 * procedure scripts kept there (table MetadataScripts, created when missing), the values bound
	 * as parameters. Gives the values of the first column of a query.
	 */
	static List<String> metadata(String location, String sql, String... values) throws ConfigException
	{
		try (Connection file = DriverManager.getConnection("jdbc:sqlite:" + cacheFile(location).getPath()))
		{
			// Makes sure the scripts table exists before the caller's statement runs against it.
			file.createStatement().execute("CREATE TABLE IF NOT EXISTS MetadataScripts (Name varchar(255) PRIMARY KEY, Script text)");
			java.sql.PreparedStatement statement = file.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
			{
				// Values bind to the ? placeholders 1, 2, ... as strings.
				statement.setString(i + 1, values[i]);
			}
			List<String> result = new ArrayList<String>();
			// execute is true only for a statement with a result set; any other statement gives an
			// empty list.
			if (statement.execute())
			{
				for (ResultSet rows = statement.getResultSet(); rows.next();)
				{
					result.add(rows.getString(1));
				}
			}
			return result;
		}
		catch (SQLException e)
		{
			// The message names the file path, which cacheFile builds again.
			throw new ConfigException(ErrorCategory.STORAGE.name(), "Could not use the metadata cache in " + cacheFile(location) + ": " + e.getMessage());
		}
	}

	/**
	 * The SQLite file of a CacheLocation, its folder created when missing: the location itself, or
	 * Talkdesk.db in it when it names a folder (an existing one, or a last part without an
	 * extension, as the default). %NAME% parts are read from the environment, %APPDATA% being the
	 * home folder where it is not set.
	 */
	static File cacheFile(String location)
	{
		// A blank location falls back to a default folder under %APPDATA%.
		File file = localPath(StringUtils.isBlank(location) ? "%APPDATA%\\ExampleVendor\\Talkdesk Data Provider" : location);
		// A name without a dot counts as a folder even if it does not exist yet: C:\Data\cache
		// gets the default file name appended, while C:\Data\cache.db is used as is.
		if (file.isDirectory() || !file.getName().contains("."))
		{
			file = new File(file, "Talkdesk.db");
		}
		// Creates the parent folders so the SQLite driver can create the file.
		file.getAbsoluteFile().getParentFile().mkdirs();
		return file;
	}

	/**
	 * The file of a path whose %NAME% parts are read from the environment (%APPDATA% being the home
	 * folder where it is not set) and whose backslashes are the path separator.
	 */
	static File localPath(String path)
	{
		String appData = System.getenv("APPDATA");
		// %APPDATA% is replaced first, falling back to user.home, so it resolves even where the
		// variable is unset.
		path = path.replace("%APPDATA%", appData != null ? appData : System.getProperty("user.home"));
		for (String name : System.getenv().keySet())
		{
			// Every other environment variable written as %NAME% is replaced; unknown names stay
			// as written.
			path = path.replace("%" + name + "%", System.getenv(name));
		}
		// Where '/' is the separator, backslashes become slashes, so %APPDATA%\a\b becomes the
		// home folder followed by /a/b when APPDATA is unset.
		return new File(File.separatorChar == '/' ? path.replace('\\', '/') : path);
	}
}
