/*
 * Describes one join table for planning: the FROM table, its fixed position in the join order, a
 * mutable list of SQL conditions pushed to the data source, and a statement count reported through
 * Plannable.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of one table of a join: its place in the join order and the conditions the data source
 * applies to its rows.
 */
public class TablePlan implements Plannable
{
	private final ColumnRef table;
	private final int position;
	/**
	 * Starts empty, and callers add to the returned list directly.
	 */
	private final List<String> conditions = new ArrayList<String>();
	/**
	 * Stays 0 until setStatementCount is called from within the package.
	 */
	private int statementCount;

	public TablePlan(ColumnRef table, int position)
	{
		this.table = table;
		this.position = position;
	}

	public ColumnRef getTable()
	{
		return table;
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * The conditions pushed to the data source, as SQL.
	 */
	public List<String> getConditions()
	{
		return conditions;
	}

	@Override
	public int getStatementCount()
	{
		return statementCount;
	}

	void setStatementCount(int statementCount)
	{
		this.statementCount = statementCount;
	}
}
