/*
 * Holds a window's time frame: the table, the names of its start and end columns and the two date
 * bounds, all fixed at construction. Only the bound literal can change after that, through
 * setBoundValue.
 */
package EldaVan;

/**
 * The time frame of a window: the columns of a table that hold a row's start and end, and the
 * bounds the frame takes rows between. The planner adds the bounds to the WHERE condition and
 * keeps the literal of the last bound it added.
 */
public class FrameSpec
{
	private final ColumnRef tableRef;
	private final String startColumn;
	private final String endColumn;
	private final DateValue start;
	private final DateValue end;
	/**
	 * Null until setBoundValue is called; each call replaces the previous literal.
	 */
	private LiteralExpr boundValue;

	/**
	 * A bound may be null when the frame is open on that side.
	 */
	public FrameSpec(ColumnRef tableRef, String startColumn, String endColumn, DateValue start, DateValue end)
	{
		this.tableRef = tableRef;
		this.startColumn = startColumn;
		this.endColumn = endColumn;
		this.start = start;
		this.end = end;
	}

	public ColumnRef getTableRef()
	{
		return tableRef;
	}

	public String getStartColumn()
	{
		return startColumn;
	}

	public String getEndColumn()
	{
		return endColumn;
	}

	public DateValue getStart()
	{
		return start;
	}

	public DateValue getEnd()
	{
		return end;
	}

	public LiteralExpr getBoundValue()
	{
		return boundValue;
	}

	public void setBoundValue(LiteralExpr boundValue)
	{
		this.boundValue = boundValue;
	}
}
