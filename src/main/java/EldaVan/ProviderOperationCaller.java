package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The operation the Talkdesk table scripts push to (talkdeskadoProviderOperationCaller): it reads
 * the rows of a REST table for the engine. The FilterTranslator picks the WHERE conditions and
 * ORDER BY the API applies; the PagedResultWriter reads the pages of that query, through a
 * ResultPager that leaves out rows repeated from the page before; for a report table, the pages of
 * a ReportFetcher.
 */
public class ProviderOperationCaller implements TableProvider
{
	private final Settings settings;

	public ProviderOperationCaller(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public ColumnMeta[] getColumns(String schema, String table) throws Exception
	{
		TableMetadata metadata = settings.getMetadata(table);
		return metadata == null ? null : metadata.getTypeMap().getColumns();
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception
	{
		// A table read per row of its parent table is read with one statement per parent row.
		List<SqlParser> statements = new ReferenceResolver(connection, this).resolve(select, handle);
		if (!statements.contains(select))
		{
			List<Object[]> rows = new ArrayList<Object[]>();
			for (SqlParser statement : statements)
			{
				rows.addAll(select(connection, statement, columns, handle));
			}
			return rows;
		}
		QueryResult pushed = new FilterTranslator().execute(new QueryRequest(connection, (RowSource) select.getStatement()));
		ResultPager pager = new ResultPager(connection, new ResultReader(connection, new Query(new SqlParser(pushed))));
		List<RecordStore> records = new ArrayList<RecordStore>();
		try
		{
			do
			{
				handle.check();
				records.addAll(pager.nextPage());
			}
			while (pager.hasNext());
		}
		finally
		{
			pager.close();
		}
		return ListResult.toRows(records, columns, connection.getValueFormat());
	}
}
