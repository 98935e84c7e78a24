/*
 * Describes a served database by its name, provider connection string and table names, and creates
 * the QueryEngine for its queries on first use. open makes a copy for a session that shares the
 * table list but gets its own engine, and fills in a default provider for a system database.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A database of the remoting server: a name clients use and the connection string of the driver
 * that serves it (its provider; none for the system databases), with the names of its tables.
 */
public class Database
{
	private final String name;
	private final String provider;
	private List<String> tables = new ArrayList<String>();
	private QueryEngine engine;

	/**
	 * INFORMATION_SCHEMA.
	 */
	public Database()
	{
		this("INFORMATION_SCHEMA");
	}

	public Database(String name)
	{
		this(name, null);
	}

	public Database(String name, String provider)
	{
		this.name = name;
		this.provider = provider;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The connection string of the database, or null for a system database.
	 */
	public String getProvider()
	{
		return provider;
	}

	public List<String> getTables()
	{
		return tables;
	}

	public void setTables(List<String> tables)
	{
		this.tables = tables;
	}

	/**
	 * The engine that runs the database's queries, opened on first use.
	 */
	public synchronized QueryEngine getEngine()
	{
		// synchronized, so concurrent first calls build only one engine.
		if (engine == null)
		{
			engine = new QueryEngine(provider);
		}
		return engine;
	}

	/**
	 * The database as a session sees it: with an engine of its own; a system database is read
	 * with the default connection string.
	 */
	Database open(String defaultProvider)
	{
		Database copy = new Database(name, provider != null ? provider : defaultProvider);
		// The same list object: changes inside the list reach both copies, but a later setTables
		// on one does not reach the other.
		copy.tables = tables;
		return copy;
	}
}
