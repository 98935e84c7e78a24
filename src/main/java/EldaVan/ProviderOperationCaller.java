package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The operation the Talkdesk table scripts push to (talkdeskadoProviderOperationCaller): it reads
 * the rows of a REST table for the engine. The FilterTranslator picks the WHERE conditions and
 * ORDER BY the API applies; the PagedResultWriter reads the pages of that query, through a
 * ResultPager that leaves out rows repeated from the page before; for a report table, the pages of
 * a ReportFetcher. It also runs the operations of the stored procedures (call).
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
	/**
	 * Runs the operation of a stored procedure (the operationName its script sets): GetCallRecordings
	 * reads the recordings of the call CallId (GET /calls/{id}/recordings). Each item of the reply is
	 * a row of the outputs, each read from the member of its name in snake case (CreatedAt from
	 * created_at); an object or array as its JSON text.
	 */
	public List<Object[]> call(ConnectionSettings connection, String operation, PropertyList inputs, ColumnMeta[] outputs) throws Exception
	{
		if (!"GetCallRecordings".equalsIgnoreCase(operation))
		{
			throw SqlException.create(ErrorCategory.STMT, "The query cannot be executed: the stored procedure [{0}] is not supported.", operation);
		}
		String url = RestClient.getBaseUrl(connection.getString("Region")) + "/calls/"
			+ StringUtils.urlEncode(String.valueOf(ValueEncoder.lookup(inputs, "CallId").getValue())) + "/recordings";
		JsonObject reply = JsonParser.parseString(RestClient.createRequest(connection, url, "application/json").execute()).getAsJsonObject();
		TypeConverter converter = new TypeConverter();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JsonElement item : reply.getAsJsonObject("_embedded").getAsJsonArray("recordings"))
		{
			Object[] row = new Object[outputs.length];
			for (int i = 0; i < outputs.length; i++)
			{
				JsonElement value = item.getAsJsonObject().get(outputs[i].getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase());
				String text = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
				if (text != null && outputs[i].getType() == Types.TIMESTAMP)
				{
					text = DateValue.parse(text, false, true).format("yyyy-MM-dd HH:mm:ss.fff");
				}
				row[i] = converter.convert(text, outputs[i].getType(), outputs[i].getPrecision(), connection.getValueFormat());
			}
			rows.add(row);
		}
		return rows;
	}
}
