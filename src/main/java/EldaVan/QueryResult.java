/*
 * Extends SelectStatement with what an engine-made query needs. The constructor copies every part
 * of the given statement, then records distinct rows and the run mode. Frames and hidden flags
 * start null and clone carries them over, while referencedItems always starts empty.
 */
package EldaVan;

/**
 * A query the planner made itself (for a PIVOT, say), planned and run as a SELECT of its own. It may
 * carry the time frames of its items and which of its items are hidden from the result.
 */
public class QueryResult extends SelectStatement
{
	/**
	 * When the query runs: at once when it is planned.
	 */
	public enum Mode
	{
		Immediate
	}

	private final boolean distinctRows;
	private final Mode mode;
	private SyntaxItemList<FrameSpec> frames;
	private boolean[] hiddenFlags;
	private final SyntaxItemList<SelectItem> referencedItems = new SyntaxItemList<SelectItem>();

	/**
	 * A query with the parts of the statement; distinctRows makes its rows distinct.
	 */
	public QueryResult(SelectStatement statement, boolean distinctRows, Mode mode)
	{
		super(statement.getDialect());
		copyFrom(statement);
		this.distinctRows = distinctRows;
		this.mode = mode;
	}

	public Mode getMode()
	{
		return mode;
	}

	public boolean isDistinctRows()
	{
		return distinctRows;
	}

	/**
	 * The time frame of each item, or null.
	 */
	public SyntaxItemList<FrameSpec> getFrames()
	{
		return frames;
	}

	/**
	 * Which items are hidden from the result, or null.
	 */
	public boolean[] getHiddenFlags()
	{
		return hiddenFlags;
	}

	/**
	 * The items of another query that this one was made to compute.
	 */
	public SyntaxItemList<SelectItem> getReferencedItems()
	{
		return referencedItems;
	}

	/**
	 * The item of this query that stands for an item of the statement it was made from: the one
	 * of the same output name; null when there is none.
	 */
	public SelectItem resolveItem(SelectItem item)
	{
		for (SelectItem own : items())
		{
			// Own items without an output name are skipped, and an item whose output name is null
			// matches nothing, since equalsIgnoreCase is false for null. The first match wins, so
			// with two items named TOTAL the earlier one is returned.
			if (own.getOutputName() != null && own.getOutputName().equalsIgnoreCase(item.getOutputName()))
			{
				return own;
			}
		}
		return null;
	}

	/**
	 * The conditions of the WHERE clause's AND chain.
	 */
	public SyntaxItemList<Expression> getConditions()
	{
		return (SyntaxItemList<Expression>) FilterBase.conjuncts(getCondition(), new SyntaxItemList<Expression>());
	}

	/**
	 * True when the table is one of the query's FROM tables, at any depth of its joins.
	 */
	public boolean contains(ColumnRef table)
	{
		for (ColumnRef t : getTables())
		{
			// Follows each FROM table along its joins: for t1 JOIN t2 JOIN t3 it visits t1, t2 and
			// t3 in turn, and stops at a table with no join.
			for (ColumnRef current = t; current != null; current = current.getJoin() == null ? null : current.getJoin().getTable())
			{
				// Matches by identity, or when the expansion of the current table contains the
				// table sought.
				if (current == table || StatementPlanner.expandColumns(current).contains(table))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Object clone()
	{
		// The clone shares the frames list and hidden-flags array with this query, so changing an
		// entry shows in both; its referencedItems list is new and empty.
		QueryResult q = new QueryResult(this, distinctRows, mode);
		q.frames = frames;
		q.hiddenFlags = hiddenFlags;
		return q;
	}
}
