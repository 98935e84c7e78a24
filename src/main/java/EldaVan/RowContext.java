/*
 * Holds the row array as given and an optional list of group rows. getValues hands out that same
 * array. getValue turns 1-based positions into array indexes. getGroup falls back to a one-row
 * list for an ungrouped row, so aggregates can iterate the same way either way.
 */
package EldaVan;

import java.util.Collections;
import java.util.List;

/**
 * The row an expression is evaluated for. Its values are those of all tables of the query side by
 * side: a table's columns start after the columns of the tables before it, at the offset the
 * planner bound them with, and positions count from 1. A grouped row also carries the rows of its
 * group, which aggregates run over.
 */
public class RowContext
{
	private final Object[] values;
	private final List<Object[]> group;

	public RowContext(Object[] values)
	{
		this(values, null);
	}

	public RowContext(Object[] values, List<Object[]> group)
	{
		this.values = values;
		this.group = group;
	}

	/**
	 * The value at a position (from 1); null past the end of the row.
	 */
	public Object getValue(int position)
	{
		// Position 1 reads values[0]. Zero, negative positions and positions past the length all
		// yield null instead of throwing.
		return position >= 1 && position <= values.length ? values[position - 1] : null;
	}

	public Object[] getValues()
	{
		return values;
	}

	/**
	 * The rows of the group this row stands for; the row alone when the query is not grouped.
	 */
	public List<Object[]> getGroup()
	{
		return group != null ? group : Collections.singletonList(values);
	}
}
