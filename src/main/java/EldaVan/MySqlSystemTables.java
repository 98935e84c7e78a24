/*
 * Adds PARAMETERS to the table names listed for the information schema database, and leaves the
 * list of every other database unchanged.
 */
package EldaVan;

import java.util.List;

/**
 * The INFORMATION_SCHEMA tables of the MySQL remoting server: those the driver's engine answers.
 */
public class MySqlSystemTables implements SystemModule
{
	public MySqlSystemTables(MySqlProvider provider)
	{
	}

	@Override
	public void addTables(Database database, List<String> tables)
	{
		// The database name is compared with SCHEMA ignoring case, so any letter case matches.
		if (InformationSchemaTables.SCHEMA.equalsIgnoreCase(database.getName()))
		{
			tables.add("PARAMETERS");
		}
	}
}
