/*
 * A thread-safe registry of Database objects. Every method is synchronized on the catalog, and
 * getDatabases returns a snapshot list that callers may iterate while others add databases.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The databases a remoting provider serves, by name ignoring case, in the order they were added.
 */
public class Catalog
{
	private final Map<String, Database> databases = new LinkedHashMap<String, Database>();

	public synchronized Database getDatabase(String name)
	{
		// A null name gives null without a lookup.
		return name == null ? null : databases.get(name.toLowerCase());
	}

	public synchronized void addDatabase(Database database)
	{
		// A second database with the same name, ignoring case, replaces the first but keeps the
		// first one's place in the order. A null name throws.
		databases.put(database.getName().toLowerCase(), database);
	}

	public synchronized List<Database> getDatabases()
	{
		return new ArrayList<Database>(databases.values());
	}

	/**
	 * The connection string of the first database that has one; the system databases
	 * (INFORMATION_SCHEMA, mysql) are read with it.
	 */
	public synchronized String getDefaultProvider()
	{
		for (Database database : databases.values())
		{
			if (database.getProvider() != null)
			{
				return database.getProvider();
			}
		}
		return null;
	}
}
