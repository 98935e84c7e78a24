/*
 * Answers access checks for one database, looked up by name in a catalog.
 */
package EldaVan;

/**
 * What the users of the remoting server may do on a database: the data source grants read access
 * only, so statements that write are refused.
 */
public class PrivilegeChecker
{
	private final Database database;

	private PrivilegeChecker(Database database)
	{
		this.database = database;
	}

	public static PrivilegeChecker of(Catalog catalog, Database database)
	{
		return new PrivilegeChecker(catalog.getDatabase(database.getName()));
	}

	public boolean isAllowed(String user, int accessType)
	{
		// Only READ is ever allowed, and only when the catalog held the database and a user is
		// given; every other access type is refused.
		return database != null && user != null && accessType == QueryInfo.READ;
	}
}
