/*
 * Resolves a query's database through the server catalog, using TableResolver on the parsed
 * statement to find the databases it names.
 */
package EldaVan;

/**
 * Finds the database a statement is for: the one its tables name, else the session's current
 * database, else INFORMATION_SCHEMA.
 */
public class DatabaseResolver
{
	private final Session session;

	public DatabaseResolver(Session session)
	{
		this.session = session;
	}

	/**
	 * The database; one of that name when the server has none.
	 */
	public Database resolve(QueryInfo info)
	{
		// A query with no statement names no databases, so the session or INFORMATION_SCHEMA
		// decides.
		String[] named = info.getStatement() == null ? new String[0] : new TableResolver(new SqlParser(info.getStatement())).getDatabases();
		String name = named.length > 0 ? named[0] : session.hasCurrentDatabase() ? session.getCurrentDatabase() : InformationSchemaTables.SCHEMA;
		Database database = session.getServer().catalog.getDatabase(name);
		// An unknown name gets a new Database with no provider and no tables, and it is not added
		// to the catalog.
		return database != null ? database : new Database(name);
	}
}
