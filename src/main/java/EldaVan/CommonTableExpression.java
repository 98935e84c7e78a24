/*
 * Holds one WITH definition's name, optional column list and query, and deep-copies them on clone,
 * so a cloned statement shares no list or query with its source.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * A WITH definition: name [(columns)] AS (query).
 */
public class CommonTableExpression implements Cloneable
{
	private final String name;
	private final ArrayList<String> columnNames;
	private final RowSource query;

	public CommonTableExpression(String name, ArrayList<String> columnNames, RowSource query)
	{
		this.name = name;
		this.columnNames = columnNames;
		this.query = query;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The column list, or null when none is written.
	 */
	public ArrayList<String> getColumnNames()
	{
		return columnNames;
	}

	public RowSource getQuery()
	{
		return query;
	}

	@Override
	public Object clone()
	{
		// The column list is copied into a new ArrayList and the query is cloned; a null list
		// stays null, and the name string is shared because it is immutable.
		return new CommonTableExpression(name, columnNames == null ? null : new ArrayList<String>(columnNames),
			(RowSource) query.clone());
	}
}
