/*
 * Holds one link from a table to another: the linking column, the parent table and its column,
 * plus a mutable filter.
 */
package EldaVan;

/**
 * How the rows of a table depend on another table: the column of the table that holds the key of
 * a parent table (table, tableColumn), or a filter for the table's WHERE clause.
 */
public class Relation
{
	final String column;
	final String table;
	final String tableColumn;
	public Condition filter;

	public Relation(String column, String table, String tableColumn)
	{
		this.column = column;
		this.table = table;
		this.tableColumn = tableColumn;
	}

	/**
	 * Leaves tableColumn null, for a relation that names no column of the other table.
	 */
	public Relation(String column, String table)
	{
		this(column, table, null);
	}
}
