package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers SHOW DATABASES with the databases of the server and SHOW TABLES with the tables of a
 * database: a system database's own, else those of the data source its engine reads.
 */
public class InfoSchemaPlanBuilder
{
	private final RemotingProvider server;
	private final int maxRows;
	private String database;
	private QueryEngine engine;
	private SqlParser parser;

	public InfoSchemaPlanBuilder(RemotingProvider server, QueryEngine informationSchema, int maxRows)
	{
		this.server = server;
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
		ShowClause show = (ShowClause) parser.getStatement();
		List<Object[]> rows = new ArrayList<Object[]>();
		String title;
		if (show.getKind() == ShowClause.DATABASES)
		{
			title = "Database";
			for (Database db : server.catalog.getDatabases())
			{
				rows.add(new Object[] { db.getName() });
			}
		}
		else
		{
			String name = show.getDatabase() != null ? show.getDatabase() : database;
			Database db = server.catalog.getDatabase(name);
			if (db == null)
			{
				throw new ConfigException(new ErrorRecord(1049, MessageTranslator.format("Unknown database '{0}'.", name)));
			}
			title = "Tables_in_" + db.getName();
			for (String table : db.getProvider() == null ? db.getTables() : engine.getTables())
			{
				rows.add(new Object[] { table });
			}
		}
		while (maxRows > 0 && rows.size() > maxRows)
		{
			rows.remove(rows.size() - 1);
		}
		ColumnMeta[] columns = ColumnDescriptors.forFunction(title);
		return new StatementResult(database, columns, new ListResult(columns, rows));
	}
}
