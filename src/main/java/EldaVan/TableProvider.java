package EldaVan;

import java.util.List;

/**
 * A source of tables the engine reads rows from: the system tables, and the tables of the data
 * source. The engine plans a query, then hands each table's SELECT (the statement and its SQL) to
 * the table's provider, together with the columns the plan reads the table with; the provider
 * returns the table's rows, each with the values of those columns. The engine applies the query's
 * WHERE, joins, grouping, ORDER BY and LIMIT itself, so a provider may use the SELECT only to read
 * fewer rows.
 */
public interface TableProvider
{
	/**
	 * The columns of a table in order (indexes from 1), or null when the provider has no such table.
	 */
	ColumnMeta[] getColumns(String schema, String table) throws Exception;

	/**
	 * The rows of the table of the SELECT: row[k] holds the value of columns[k], null when the
	 * provider has no value for it. The handle tells when the execution was cancelled or timed out.
	 */
	List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception;
}
