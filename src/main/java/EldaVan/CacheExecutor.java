/*
 * Executes a command against a JDBC connection to a local cache. The command's SQL is tokenized,
 * and each parameter token is replaced by a JDBC '?' placeholder whose value comes from the
 * command's named parameters, in text order. The rewritten statement then runs as a
 * PreparedStatement. A query is read into ColumnMeta columns and Object[] rows. Any other
 * statement yields a ListResult holding the update count.
 */
package EldaVan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs statements on the cache database (SQLite, MariaDB, ...) through its JDBC connection: the
 * SQL text goes to the cache as it is, each @name parameter bound as a JDBC parameter.
 */
public class CacheExecutor extends Executor
{
	private final Connection cache;

	public CacheExecutor(Connection cache)
	{
		this.cache = cache;
	}

	@Override
	public QueryCommand prepare(ExecutionParams params) throws Exception
	{
		// A handle already carried by the params is reused. Otherwise createHandle makes one from
		// the same params.
		return new QueryCommand(params.getQuery(), params.getParameters(), params.getOptions(),
			params.getHandle() != null ? params.getHandle() : createHandle(params));
	}

	/**
	 * Runs the command on the cache; the connection settings are not used. A query gives its rows,
	 * any other statement the count of rows it changed.
	 */
	@Override
	public Result execute(QueryCommand command, ConnectionSettings connection, QueryOptions options) throws Exception
	{
		String sql = command.getParser().getSql();
		StringBuilder text = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		// copied is the end of the SQL already copied into text. Each parameter appends the text
		// before it plus '?'. For example, "UPDATE t SET a = @a WHERE id = @id" becomes "UPDATE t
		// SET a = ? WHERE id = ?" with values [a, id].
		int copied = 0;
		SqlTokenizer tokens = new SqlTokenizer(sql);
		for (Token t = tokens.next(); !t.isEnd(); t = tokens.next())
		{
			if (t.getKind() == Token.Kind.PARAMETER)
			{
				PropertyEntry value = ParameterBinder.named(command.getParameters(), t.getText());
				if (value == null)
				{
					// A parameter with no entry stops the run before any SQL reaches the cache.
					throw SqlException.create(ErrorCategory.STMT, "The value of the parameter {0} is not set.", t.getText());
				}
				values.add(value.getValue());
				text.append(sql, copied, t.getPosition()).append('?');
				copied = t.getPosition() + t.getText().length();
			}
		}
		// Copies the SQL after the last parameter, or all of it when there are none.
		text.append(sql.substring(copied));
		// Closing the statement at the end of the block also closes its result set, so rows are
		// all read inside it.
		try (PreparedStatement statement = cache.prepareStatement(text.toString()))
		{
			for (int i = 0; i < values.size(); i++)
			{
				// JDBC parameter indexes start at 1, and values are in the same order as the '?'
				// marks.
				statement.setObject(i + 1, values.get(i));
			}
			if (!statement.execute())
			{
				return new ListResult(statement.getUpdateCount());
			}
			ResultSet rs = statement.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			ColumnMeta[] columns = new ColumnMeta[meta.getColumnCount()];
			for (int i = 1; i <= columns.length; i++)
			{
				columns[i - 1] = new ColumnMeta(i, "", "", meta.getTableName(i), "", meta.getColumnName(i), meta.getColumnLabel(i), meta.getColumnType(i),
					meta.getPrecision(i), meta.getPrecision(i), meta.getScale(i), false, false, false, true, true, false, true, null, null, null);
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next())
			{
				Object[] row = new Object[columns.length];
				for (int i = 0; i < row.length; i++)
				{
					// Caches that keep timestamps as numbers (SQLite) give them back as such from getObject.
					row[i] = columns[i].getType() == Types.TIMESTAMP ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return new ListResult(columns, rows);
		}
	}
}
