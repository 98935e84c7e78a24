/*
 * Builds the result of a SHOW statement from the parser's statement. Each kind of SHOW fills a
 * title array and a list of rows. The rows are then filtered by the LIKE pattern on their first
 * column, cut to maxRows, and wrapped in a StatementResult. setParser must be called before build,
 * and SHOW TABLES or SHOW COLUMNS on a data-source database also needs setEngine; the database set
 * here is used when the statement names none.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers SHOW DATABASES with the databases of the server, SHOW TABLES and SHOW COLUMNS with the
 * tables and columns of a database (a system database's own, read on the INFORMATION_SCHEMA
 * engine, else those of the data source its engine reads), SHOW VARIABLES and SHOW STATUS with the
 * server's variables and status values and SHOW PROCESSLIST with its open sessions.
 */
public class InfoSchemaPlanBuilder
{
	private final RemotingProvider server;
	private final QueryEngine informationSchema;
	/**
	 * A value of 0 or less means the number of rows is not limited.
	 */
	private final int maxRows;
	private String database;
	private QueryEngine engine;
	private SqlParser parser;

	public InfoSchemaPlanBuilder(RemotingProvider server, QueryEngine informationSchema, int maxRows)
	{
		this.server = server;
		this.informationSchema = informationSchema;
		this.maxRows = maxRows;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public void setEngine(QueryEngine engine)
	{
		this.engine = engine;
	}

	public void setParser(SqlParser parser)
	{
		this.parser = parser;
	}

	public Object build() throws Exception
	{
		// The parser's statement must be a ShowClause; any other statement fails this cast.
		ShowClause show = (ShowClause) parser.getStatement();
		List<Object[]> rows = new ArrayList<Object[]>();
		String[] titles;
		if (show.getKind() == ShowClause.DATABASES)
		{
			titles = new String[] { "Database" };
			for (Database db : server.catalog.getDatabases())
			{
				rows.add(new Object[] { db.getName() });
			}
		}
		else if (show.getKind() == ShowClause.VARIABLES || show.getKind() == ShowClause.STATUS)
		{
			titles = new String[] { "Variable_name", "Value" };
			// SHOW STATUS reads the server's status values, and SHOW VARIABLES reads the GLOBAL
			// variables.
			SessionVariables variables = show.getKind() == ShowClause.STATUS ? server.statusVariables : server.getVariables("GLOBAL");
			for (String name : variables.names())
			{
				rows.add(new Object[] { name, variables.get(name) });
			}
		}
		else if (show.getKind() == ShowClause.PROCESSLIST)
		{
			titles = new String[] { "Id", "User", "Host", "db" };
			for (RemotingSession session : server.sessionPool.getSessions())
			{
				RemoteUser user = session.getState().user;
				Database db = session.getState().currentDatabase;
				// A session with no user or no current database shows null in those columns.
				rows.add(new Object[] { session.getConnectionId(), user == null ? null : user.getName(), user == null ? null : user.getHost(),
					db == null ? null : db.getName() });
			}
		}
		else
		{
			// Without a database named in the statement, the current database of the builder is
			// used.
			String name = show.getDatabase() != null ? show.getDatabase() : database;
			Database db = server.catalog.getDatabase(name);
			if (db == null)
			{
				// If the database is unknown, build fails with error 1049.
				throw new ConfigException(new ErrorRecord(1049, MessageTranslator.format("Unknown database '{0}'.", name)));
			}
			if (show.getKind() == ShowClause.COLUMNS)
			{
				titles = new String[] { "Field", "Type", "Null", "Key", "Default", "Extra" };
				addColumns(db, show.getTableName(), rows);
			}
			else
			{
				// SHOW FULL TABLES adds a Table_type title.
				titles = show.isFull() ? new String[] { "Tables_in_" + db.getName(), "Table_type" } : new String[] { "Tables_in_" + db.getName() };
				// A database with no provider is a system database, so its own table names are
				// listed, each as SYSTEM VIEW.
				if (db.getProvider() == null)
				{
					for (String table : db.getTables())
					{
						rows.add(new Object[] { table, "SYSTEM VIEW" });
					}
				}
				else
				{
					// Null catalog and schema with the pattern "%" ask the driver for every table
					// it reports.
					try (java.sql.ResultSet rs = engine.getMetaData().getTables(null, null, "%", null))
					{
						while (rs.next())
						{
							rows.add(new Object[] { rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE") });
						}
					}
				}
			}
		}
		// The loop walks backward so that removing a row does not shift the rows not yet checked;
		// only the first column is matched against the pattern.
		for (int i = rows.size() - 1; i >= 0 && show.getPattern() != null; i--)
		{
			if (!BinaryCondNode.like(String.valueOf(rows.get(i)[0]), show.getPattern()))
			{
				rows.remove(i);
			}
		}
		// The last rows are dropped until the limit holds; for example, 5 rows with maxRows 3 keep
		// the first 3.
		while (maxRows > 0 && rows.size() > maxRows)
		{
			rows.remove(rows.size() - 1);
		}
		ColumnMeta[] columns = ColumnDescriptors.forNames(titles);
		return new StatementResult(database, columns, new ListResult(columns, rows));
	}

	/**
	 * The columns of a table as SHOW COLUMNS gives them: of a system database's table, those of the
	 * INFORMATION_SCHEMA table it shares; of a data source's, those the driver's metadata tells.
	 */
	private void addColumns(Database db, String table, List<Object[]> rows) throws Exception
	{
		// A system database is identified the same way as in build, by having no provider.
		if (db.getProvider() == null)
		{
			for (String name : db.getTables())
			{
				// The name is compared without regard to case, and the columns are read by running
				// SELECT * on that INFORMATION_SCHEMA table and looking at the result's metadata.
				if (name.equalsIgnoreCase(table))
				{
					Result result = informationSchema.executeQuery(SqlParser.parse("SELECT * FROM INFORMATION_SCHEMA." + name), null);
					try
					{
						for (ColumnMeta column : result.getColumns())
						{
							// A nullability of 0 is shown as NO and any other value as YES; Key
							// and Extra stay empty and Default stays null.
							rows.add(new Object[] { column.getName(), column.getTypeName(), column.getNullability() == 0 ? "NO" : "YES", "", null, "" });
						}
					}
					finally
					{
						result.close();
					}
				}
			}
		}
		else
		{
			// The driver is asked for every column of tables matching the name, in any catalog or
			// schema.
			try (java.sql.ResultSet rs = engine.getMetaData().getColumns(null, null, table, "%"))
			{
				while (rs.next())
				{
					rows.add(new Object[] { rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getString("IS_NULLABLE"), "",
						rs.getString("COLUMN_DEF"), "" });
				}
			}
		}
		// rows is empty when this method is entered, so an empty list here means no column was
		// found, which is reported as an invalid object name.
		if (rows.isEmpty())
		{
			throw ErrorFactory.create(new ErrorRecord(393217, "Invalid object name '" + table + "'."));
		}
	}
}
