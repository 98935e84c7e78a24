/*
 * Collects the database names a parsed statement refers to, without repeats and in first-seen
 * order. They come from a qualified table name when there is no FROM, from a SHOW statement's
 * database, and from the schema of every FROM and joined table.
 */
package EldaVan;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The databases the tables of a query name (db in db.table), or SHOW ... FROM db names, each once.
 */
public class TableResolver
{
	/**
	 * LinkedHashSet drops repeats and keeps the insertion order that getDatabases returns.
	 */
	private final Set<String> databases = new LinkedHashSet<String>();

	public TableResolver(SqlParser parser)
	{
		SqlVisitor statement = parser.getStatement();
		ColumnRef table = statement == null ? null : statement.from();
		if (table == null && statement != null && statement.getTableName() != null && statement.qualifiedTableName != null)
		{
			// The part before the last dot is the database: "cat.db.t" gives "db", and a bare "t"
			// adds nothing.
			String[] parts = statement.qualifiedTableName.split("\\.");
			add(parts.length > 1 ? parts[parts.length - 2] : null);
		}
		if (statement instanceof ShowClause)
		{
			add(((ShowClause) statement).getDatabase());
		}
		// Follows each join to the next table; tables without a schema add nothing.
		for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable())
		{
			add(table.getSchema());
		}
	}

	private void add(String database)
	{
		// Null names are skipped, so getDatabases never contains null.
		if (database != null)
		{
			databases.add(database);
		}
	}

	public String[] getDatabases()
	{
		return databases.toArray(new String[0]);
	}
}
