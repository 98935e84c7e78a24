/*
 * Carries the columns and rows a command answers with and hands them to a MySqlSession to write. A
 * result is built from an engine Result, from one RecordStore row read column by column, or with
 * no rows at all. Sending passes the database, columns, rows and more-results flag straight to
 * writeResultSet and returns its row count.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the MySQL remoting server to a command. As it is, a result set: the columns with
 * the rows of an engine result, or the one row of named values, or no row; subclasses answer OK,
 * an error, and so on. send writes the answer to the client.
 */
public class StatementResult
{
	private final String database;
	private final ColumnMeta[] columns;
	private Result rows;

	public StatementResult(String database, ColumnMeta[] columns, Result rows)
	{
		this.database = database;
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * A result over more than one database: its columns name none.
	 */
	public StatementResult(boolean multipleDatabases, ColumnMeta[] columns, Result rows)
	{
		this("", columns, rows);
	}

	/**
	 * One row: the value of each column by its name.
	 */
	public StatementResult(String database, ColumnMeta[] columns, RecordStore values) throws ConfigException
	{
		this(database, columns);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			// Each column is read from the store by its own name, so the row's values keep the
			// order of columns.
			row[i] = values.getValue(columns[i].getName());
		}
		List<Object[]> list = new ArrayList<Object[]>();
		list.add(row);
		rows = new ListResult(columns, list);
	}

	public StatementResult(String database, ColumnMeta[] columns)
	{
		// The cast picks the Result constructor; a bare null would be ambiguous with the
		// RecordStore overload.
		this(database, columns, (Result) null);
	}

	/**
	 * Writes the result set; the last of a statement's answers says that no more follow.
	 */
	public void send(MySqlSession out) throws Exception
	{
		send(out, false);
	}

	/**
	 * Writes the result set; returns the count of rows sent.
	 */
	int send(MySqlSession out, boolean moreResults) throws Exception
	{
		return out.writeResultSet(database, columns, rows, moreResults);
	}
}
