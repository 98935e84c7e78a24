/*
 * Serves views defined in a JSON file as tables. read loads the file named by the UserDefinedViews
 * setting, getNames and getQuery look views up in it, and run parses a view's query and executes
 * it with PlanRunner. getColumns runs the query with an EXPLAIN tracer to learn its output
 * columns. select runs it again and copies each output value into the requested columns by label.
 */
package EldaVan;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The views of the connection's UserDefinedViews file, a JSON object of views by name, each with
 * the SELECT over the driver's tables it stands for: {"ActiveUsers": {"query": "SELECT Id, Name
 * FROM Users WHERE Active = true"}}. The file is read each time, so a changed file takes effect at
 * once. A view's columns are those of its query, and its rows the query's rows.
 */
public class UserDefinedViews implements TableProvider
{
	private final ConnectionSettings settings;

	public UserDefinedViews(ConnectionSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * The views of the file by name, in file order; none without the setting.
	 */
	public List<String> getNames() throws Exception
	{
		List<String> names = new ArrayList<String>();
		// JsonObject keeps insertion order, so the names come out in the order the file lists
		// them.
		for (Map.Entry<String, JsonElement> view : read().entrySet())
		{
			names.add(view.getKey());
		}
		return names;
	}

	/**
	 * The query of the view of that name, named ignoring case, or null when there is none.
	 */
	public String getQuery(String name) throws Exception
	{
		// Every lookup rereads the file. If two keys differ only in case, the first one in the
		// file wins. A view whose "query" member is missing fails here instead of returning null.
		for (Map.Entry<String, JsonElement> view : read().entrySet())
		{
			if (view.getKey().equalsIgnoreCase(name))
			{
				return view.getValue().getAsJsonObject().get("query").getAsString();
			}
		}
		return null;
	}

	@Override
	public ColumnMeta[] getColumns(String schema, String table) throws Exception
	{
		// The query is planned as EXPLAIN plans it, without reading any table.
		ExplainTracer tracer = new ExplainTracer();
		tracer.onError(null, null);
		// A null or unknown view name gives null rather than an error.
		if (table == null || getQuery(table) == null)
		{
			return null;
		}
		// named as the query's output columns; none is a key, so no row of the query is merged away
		ColumnMeta[] columns = run(table, tracer).columns;
		// Each column is rebuilt rather than edited, and keeps every other attribute of the
		// query's output column.
		for (int i = 0; i < columns.length; i++)
		{
			ColumnMeta c = columns[i];
			columns[i] = new ColumnMeta(c.getIndex(), c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getTableAlias(), c.getLabel(),
				c.getLabel(), c.getType(), c.getLength(), c.getPrecision(), c.getScale(), c.isCaseSensitive(), c.isCurrency(), c.isSigned(),
				true, c.isSearchable(), false, c.isReadOnly(), c.getDescription(), c.getDefaultValue(), null);
		}
		return columns;
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle) throws Exception
	{
		// The view name is taken from the FROM of the incoming SELECT. The query runs with no
		// tracer, so this time rows are actually produced.
		PlanRunner.Output output = run(((RowSource) select.getStatement()).from().getName(), null);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : output.rows)
		{
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				// Values are matched by label, ignoring case. A requested column with no matching
				// output stays null, and if two outputs match, the later one wins.
				for (int k = 0; k < output.columns.length; k++)
				{
					values[i] = output.columns[k].getLabel().equalsIgnoreCase(columns[i].getName()) ? row[k] : values[i];
				}
			}
			rows.add(values);
		}
		return rows;
	}

	private PlanRunner.Output run(String view, QueryTracer tracer) throws Exception
	{
		SqlParser query = SqlParser.parse(getQuery(view));
		// A parse error or a statement that is not a RowSource becomes a STMT error naming the
		// view. The message carries the parser's error message, or the SQL text when there was no
		// parse error.
		if (query.getError() != null || !(query.getStatement() instanceof RowSource))
		{
			throw SqlException.create(ErrorCategory.STMT, "The user defined view [{0}] is no SELECT query: {1}", view,
				query.getError() == null ? query.getSql() : StringUtils.exceptionMessage(query.getError()));
		}
		// Each run gets a fresh ExecutionHandle of its own.
		return new PlanRunner(settings, null, new ExecutionHandle(), tracer).run((RowSource) query.getStatement());
	}

	private JsonObject read() throws Exception
	{
		String path = settings.getString("UserDefinedViews");
		// A blank or missing setting gives an empty object, so getNames returns no names and
		// getQuery returns null.
		if (StringUtils.isBlank(path))
		{
			return new JsonObject();
		}
		// The path is trimmed and the file is read as UTF-8. The reader is closed even when
		// parsing fails. A file whose top level is not a JSON object fails in getAsJsonObject.
		try (Reader in = new InputStreamReader(Files.newInputStream(new File(path.trim()).toPath()), StandardCharsets.UTF_8))
		{
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}
}
