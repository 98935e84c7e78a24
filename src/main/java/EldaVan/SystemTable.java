/*
 * Base of tables computed in code. columns() builds the column definitions once, on first use, by
 * calling defineColumns, and uses the name index as its done flag. getColumns answers only for
 * this table's own name. select makes sure the columns exist, then wraps the parsed statement in a
 * ParsedQuery and asks the subclass for its records. It turns those records into rows of the
 * requested columns with the connection's value format.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A table of the engine itself (sys_*): its columns are defined in code and its rows computed when
 * it is read. Subclasses set columnDefs in defineColumns and make the rows in execute, as records
 * named by column.
 */
public abstract class SystemTable implements TableProvider
{
	private final String name;
	protected ColumnMeta[] columnDefs;
	/**
	 * Lower-case column name to position; null until defineColumns has run.
	 */
	private HashMap columnIndex;

	public SystemTable(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Sets columnDefs; the base indexes them by name.
	 */
	public void defineColumns() throws Exception
	{
		if (columnDefs == null)
		{
			// A subclass that sets no columns gets an empty table rather than a null array.
			columnDefs = new ColumnMeta[0];
		}
		columnIndex = indexColumns(columnDefs);
	}

	/**
	 * The rows of the table for the query.
	 */
	public abstract List<RecordStore> execute(Executor executor, ParsedQuery query, RowSource from, PropertyList now) throws Exception;

	/**
	 * A text column of the table at the index (from 0).
	 */
	protected ColumnMeta createColumn(int index, String columnName, int length)
	{
		// Ordinal is index + 1; type 12 is java.sql.Types.VARCHAR.
		return new ColumnMeta(index + 1, null, null, name, null, columnName, null, 12, length, -1, -1, false, false, false, true,
			true, false, true, null, null, null);
	}

	/**
	 * The columns of the given names, in table order, or all for null.
	 */
	protected ColumnMeta[] prepareColumns(ColumnMeta[] columns, String[] selected)
	{
		// Keeps table order, not the order of selected. Unknown names are dropped, and a name
		// given twice still adds its column once.
		if (selected == null)
		{
			return columns;
		}
		List<ColumnMeta> result = new ArrayList<ColumnMeta>();
		for (ColumnMeta column : columns)
		{
			for (String s : selected)
			{
				if (column.getName().equalsIgnoreCase(s))
				{
					result.add(column);
					break;
				}
			}
		}
		return result.toArray(new ColumnMeta[0]);
	}

	/**
	 * The position (from 0) of each column by its lower-case name.
	 */
	protected HashMap indexColumns(ColumnMeta[] columns)
	{
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		for (int i = 0; i < columns.length; i++)
		{
			// Locale.ROOT keeps lower-casing independent of the default locale.
			index.put(columns[i].getName().toLowerCase(Locale.ROOT), Integer.valueOf(i));
		}
		return index;
	}

	private synchronized ColumnMeta[] columns() throws Exception
	{
		// Synchronized, so concurrent first reads define the columns once.
		if (columnIndex == null)
		{
			defineColumns();
		}
		return columnDefs;
	}

	@Override
	public ColumnMeta[] getColumns(String schema, String table) throws Exception
	{
		return name.equalsIgnoreCase(table) ? columns() : null;
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception
	{
		// Called for its effect: the columns must be defined before execute runs.
		columns();
		SqlVisitor statement = select.getStatement();
		List<RecordStore> records = execute(connection.getExecutor(), new ParsedQuery(new QueryText(select.getSql()), statement),
			statement instanceof RowSource ? (RowSource) statement : null, new PropertyList());
		return ListResult.toRows(records, columns, connection.getValueFormat());
	}
}
