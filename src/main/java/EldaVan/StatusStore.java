/*
 * Declares what a replication status store provides: matching and managing its table, and finding,
 * inserting and updating rows. A registered instance builds bound stores through create, and those
 * stores read rows with find and write them with insert or update. The static helpers compare an
 * existing table's columns, build a select list and run a one-row query through an Executor.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Where the replication engine keeps the status of its jobs: one row per job, source and
 * destination. An instance serves as the factory (create) of stores bound to a cache table.
 */
abstract class StatusStore
{
	/**
	 * True when this kind of store is the registered current one.
	 */
	public abstract boolean isCurrent();

	/**
	 * True when an existing table has the columns of this store.
	 */
	public abstract boolean matchesColumns(ColumnMeta[] columns);

	public abstract StatusStore create(ConnectionSettings connection, Executor executor, ColumnRef tableRef, ReplicationConfig tableDef);

	public abstract void createTable() throws Exception;

	public abstract void dropTable() throws Exception;

	/**
	 * The status row of the job for the source and destination, or null.
	 */
	public abstract StatusRecord find(ReplicationJob job, String source, String destination) throws Exception;

	public abstract void insert(StatusRecord record) throws Exception;

	public abstract void update(StatusRecord record) throws Exception;

	public abstract Object getValue(String field, StatusRecord record) throws Exception;

	/**
	 * True when both have the same column names (case ignored) in the same order.
	 */
	protected static boolean columnsMatch(ColumnMeta[] expected, ColumnMeta[] columns)
	{
		// A null array or a different count fails at once, which also keeps the loop below from
		// indexing past either array.
		if (columns == null || columns.length != expected.length)
		{
			return false;
		}
		for (int i = 0; i < expected.length; i++)
		{
			// Names are compared position by position, so the same names in another order do not
			// match.
			if (!expected[i].getName().equalsIgnoreCase(columns[i].getName()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The column names separated by commas, as a select list.
	 */
	protected static String columnList(ColumnMeta[] columns)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (ColumnMeta column : columns)
		{
			names.add(column.getName());
		}
		// For columns a and b this gives "a, b"; an empty array gives an empty string.
		return String.join(", ", names);
	}

	/**
	 * The first row of the query run with the parameter values, or null when it has none.
	 */
	protected static Object[] queryRow(Executor executor, String sql, PropertyList parameters) throws Exception
	{
		// The SQL is parsed and prepared on every call; the finally block closes the result and
		// then the query, whether a row is found, none is, or reading fails.
		QueryCommand query = executor.prepare(new ExecutionParams(SqlParser.parse(sql), 1, null, null));
		Result result = executor.execute(query, parameters, 0);
		try
		{
			if (!result.next())
			{
				return null;
			}
			ColumnMeta[] columns = result.getColumns();
			Object[] row = new Object[columns.length];
			for (int i = 0; i < row.length; i++)
			{
				// Each value is fetched with its column's declared type; rows after the first are
				// never read.
				row[i] = result.getValue(i, columns[i].getType());
			}
			return row;
		}
		finally
		{
			result.close();
			query.close();
		}
	}
}
