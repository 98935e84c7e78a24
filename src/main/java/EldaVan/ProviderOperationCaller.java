/*
 * Serves the rows of REST-backed tables, and the results of stored procedures, to the engine.
 * select first handles a few system tables. It then lets a ReferenceResolver split a query over
 * parent rows into several statements, each run through select again. An ordinary query has its
 * supported conditions pushed through FilterTranslator and is read page by page. call picks the
 * prompt download, the sign-in or the call-recordings request by operation name, each returning
 * one Object[] per row in the order of the given output columns.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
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
		// Metadata comes from the connection settings, so an unknown table gives null columns
		// rather than an error.
		TableMetadata metadata = settings.getMetadata(table);
		return metadata == null ? null : metadata.getTypeMap().getColumns();
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception
	{
		// Treats the statement as a RowSource. Its FROM name, compared ignoring case, picks the
		// special cases below.
		String table = ((RowSource) select.getStatement()).from().getName();
		if ("Sys_Connect".equalsIgnoreCase(table))
		{
			// Its script sets the operation testconnection: no rows, or the API's error.
			testConnection(connection);
			return new ArrayList<Object[]>();
		}
		if ("Sys_Indexes".equalsIgnoreCase(table))
		{
			// Only a TableName equality in the WHERE clause's AND chain narrows the listing; any
			// other condition leaves it null, and every table is listed.
			return listIndexes(connection, equality(select.getStatement().getCondition(), "TableName"), columns);
		}
		if ("sys_extensionColumns".equalsIgnoreCase(table))
		{
			// Its script pushes nothing: it has no rows.
			return new ArrayList<Object[]>();
		}
		// A table read per row of its parent table is read with one statement per parent row.
		List<SqlParser> statements = new ReferenceResolver(connection, this).resolve(select, handle);
		// The resolver returns the statement itself when no split is needed. Otherwise each
		// returned statement is selected in turn, and the rows are joined in order.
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
			// handle.check() runs before every page, including the first, and pages are read until
			// the pager reports no more.
			do
			{
				handle.check();
				records.addAll(pager.nextPage());
			}
			while (pager.hasNext());
		}
		finally
		{
			// Closed even when a page read or the check throws.
			pager.close();
		}
		return ListResult.toRows(records, columns, connection.getValueFormat());
	}
	/**
	 * The operation testconnection (Sys_Connect, ConnectOnOpen): a request of the account, which the
	 * API answers only for good credentials; the reply itself is not read.
	 */
	static void testConnection(ConnectionSettings connection) throws Exception
	{
		RestClient.createRequest(connection, RestClient.getBaseUrl(connection.getString("Region"))
			+ ApiRouteTable.routesFor("Account", CrudAction.SELECT)[0], "application/json").execute();
	}

	/**
	 * The index listing of Sys_Indexes (coreListIndexes): a row per key column of the table named, or
	 * of every table when none is, each in the one unique primary index of its table.
	 */
	private static List<Object[]> listIndexes(ConnectionSettings connection, String tableName, ColumnMeta[] columns) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// Table names come from the third element of each catalog link. A table without metadata,
		// or not the one named, contributes no columns.
		for (String[] link : SchemaCatalog.forTalkdesk().getLinks())
		{
			TableMetadata table = connection.getMetadata(link[2]);
			for (ColumnMeta column : table == null || (tableName != null && !tableName.equalsIgnoreCase(link[2]))
				? new ColumnMeta[0] : table.getTypeMap().getColumns())
			{
				Object[] row = new Object[columns.length];
				// The isKey test skips filling for a non-key column; only key columns are added
				// below.
				for (int i = 0; column.isKey() && i < columns.length; i++)
				{
					String name = columns[i].getName();
					// Each output column is chosen by name: any name starting with Is is true,
					// SortOrder is A, and a name matched by none of these stays null.
					row[i] = name.equalsIgnoreCase("IndexName") ? ConnectionMetaData.PRIMARY_KEY : name.equalsIgnoreCase("ColumnName")
						? column.getName() : name.equalsIgnoreCase("CatalogName") ? ProviderConnection.CATALOG : name.equalsIgnoreCase("SchemaName")
						? ProviderConnection.SCHEMA : name.equalsIgnoreCase("TableName") ? table.getTableName() : name.startsWith("Is")
						? Boolean.TRUE : name.equalsIgnoreCase("Type") ? column.getTypeName() : name.equalsIgnoreCase("SortOrder") ? "A" : null;
				}
				if (column.isKey())
				{
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * The value an equality of the column with a literal in the AND chain of a condition gives, or null.
	 */
	private static String equality(Expression condition, String column)
	{
		// AND chains are searched left side first, so "TableName = 'A' AND TableName = 'B'" gives
		// A. An OR, or an equality with the column on the right, gives null.
		if (condition instanceof BinaryExpr && ((BinaryExpr) condition).getOperator() == LogicalOperator.And)
		{
			String left = equality(((BinaryExpr) condition).getLeft(), column);
			return left != null ? left : equality(((BinaryExpr) condition).getRight(), column);
		}
		if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == Operator.EQUAL
			&& ((BinaryCondition) condition).getLeft() instanceof ColumnExpr
			&& ((ColumnExpr) ((BinaryCondition) condition).getLeft()).getName().equalsIgnoreCase(column)
			&& ((BinaryCondition) condition).getRight().getLiteral() != null)
		{
			return ((BinaryCondition) condition).getRight().getLiteral().getString(null);
		}
		return null;
	}

	/**
	 * Runs the operation of a stored procedure (the operationName its script sets): GetCallRecordings
	 * reads the recordings of the call CallId (GET /calls/{id}/recordings). Each item of the reply is
	 * a row of the outputs, each read from the member of its name in snake case (CreatedAt from
	 * created_at); an object or array as its JSON text. DownloadPromptAudioFile is downloadPrompt.
	 * GetOAuthAccessToken signs a user in (OAuthClient.signIn).
	 */
	public List<Object[]> call(ConnectionSettings connection, String operation, PropertyList inputs, ColumnMeta[] outputs) throws Exception
	{
		if ("DownloadPromptAudioFile".equalsIgnoreCase(operation))
		{
			return downloadPrompt(connection, inputs, outputs);
		}
		if ("GetOAuthAccessToken".equalsIgnoreCase(operation))
		{
			return OAuthClient.signIn(connection, inputs, outputs);
		}
		// Any operation other than the three named ones fails as an unsupported stored procedure.
		if (!"GetCallRecordings".equalsIgnoreCase(operation))
		{
			throw SqlException.create(ErrorCategory.STMT, "The query cannot be executed: the stored procedure [{0}] is not supported.", operation);
		}
		// The base URL follows the Region setting, and the CallId text is URL-encoded into the
		// path.
		String url = RestClient.getBaseUrl(connection.getString("Region")) + "/calls/"
			+ StringUtils.urlEncode(input(inputs, "CallId")) + "/recordings";
		JsonObject reply = JsonParser.parseString(RestClient.createRequest(connection, url, "application/json").execute()).getAsJsonObject();
		TypeConverter converter = new TypeConverter();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JsonElement item : reply.getAsJsonObject("_embedded").getAsJsonArray("recordings"))
		{
			Object[] row = new Object[outputs.length];
			for (int i = 0; i < outputs.length; i++)
			{
				// An output name becomes a member name by inserting an underscore between a
				// lowercase letter or digit and the capital after it, then lowercasing. CreatedAt
				// gives created_at, Media2Url gives media2_url, and URLPath gives urlpath, since
				// runs of capitals are not split.
				JsonElement value = item.getAsJsonObject().get(outputs[i].getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase());
				// A missing member or JSON null gives null. Strings and numbers give their text;
				// objects and arrays give their JSON.
				String text = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
				if (text != null && outputs[i].getType() == Types.TIMESTAMP)
				{
					// Timestamps are rewritten from the reply's text into one fixed pattern before
					// conversion to the column type.
					text = DateValue.parse(text, false, true).format("yyyy-MM-dd HH:mm:ss.fff");
				}
				row[i] = converter.convert(text, outputs[i].getType(), outputs[i].getPrecision(), connection.getValueFormat());
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * DownloadPromptAudioFile: gets the temporary download link of the prompt PromptId (GET
	 * /prompts/{id}/download-link, its "url") and reads the audio file there, a signed link that
	 * takes no bearer token, through FileIoCommand. With FileName the file is written to that path;
	 * else FileData holds the content, in Base64 unless Encoding is NONE (the bytes as UTF-8 text). A
	 * FileStream, an output stream, cannot be passed in SQL text.
	 */
	private static List<Object[]> downloadPrompt(ConnectionSettings connection, PropertyList inputs, ColumnMeta[] outputs) throws Exception
	{
		String fileName = input(inputs, "FileName");
		// FileStream without FileName is refused before any request is sent.
		if (StringUtils.isBlank(fileName) && !StringUtils.isBlank(input(inputs, "FileStream")))
		{
			throw SqlException.create(ErrorCategory.STMT, "FileStream takes an output stream, which a SQL statement cannot pass: set FileName.");
		}
		String link = RestClient.getBaseUrl(connection.getString("Region")) + "/prompts/" + StringUtils.urlEncode(input(inputs, "PromptId"))
			+ "/download-link";
		// The first request only returns the signed link in its url member; the audio itself is
		// fetched from that link by the command below.
		String url = JsonParser.parseString(RestClient.createRequest(connection, link, "application/json").execute()).getAsJsonObject()
			.get("url").getAsString();
		connection.log(3, LogCategory.EXECUTE, "GET " + url);
		StoredProcContext context = new StoredProcContext();
		if (!StringUtils.isBlank(fileName))
		{
			context.inputs.put("FileName", fileName);
		}
		context.objects.put("connection", connection);
		FileIoCommand command = new FileIoCommand(context, new FileContent(url, connection), "DownloadPromptAudioFile");
		// Encoding NONE, in any case, turns Base64 off; a missing Encoding keeps Base64.
		command.setEncodeBase64(!"NONE".equalsIgnoreCase(input(inputs, "Encoding")));
		try
		{
			command.execute();
		}
		finally
		{
			command.close();
		}
		Object[] row = new Object[outputs.length];
		for (int i = 0; i < outputs.length; i++)
		{
			// Outputs are read by column name from the first row the command left in the context.
			// Success becomes a Boolean, which is false when the value is absent or not "true".
			String value = context.rows.get(0).get(outputs[i].getName());
			row[i] = "Success".equalsIgnoreCase(outputs[i].getName()) ? Boolean.valueOf(value) : value;
		}
		return Collections.singletonList(row);
	}

	/**
	 * The text of an input of a stored procedure, or null when not given.
	 */
	static String input(PropertyList inputs, String name)
	{
		PropertyEntry entry = ValueEncoder.lookup(inputs, name);
		// Any non-null value becomes text through String.valueOf.
		return entry == null || entry.getValue() == null ? null : String.valueOf(entry.getValue());
	}
}
