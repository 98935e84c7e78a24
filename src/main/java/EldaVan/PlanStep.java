/*
 * Holds one table's share of a plan in final fields, set once by the constructor with no checks
 * and read back through plain getters. The type parameter S lets getScope return the caller's own
 * Scope subtype without a cast.
 */
package EldaVan;

/**
 * One table of a planned query: the statements the data source reads it with and where its
 * columns start in the joined row. A derived table (a subquery) has no statements; its query is
 * run as a statement of its own.
 */
public class PlanStep<S extends Scope>
{
	private final S scope;
	private final ColumnRef table;
	private final int offset;
	/**
	 * getColumns hands back this same array, not a copy, so a change made to it by one caller is
	 * seen by every other holder of this step.
	 */
	private final ColumnMeta[] columns;
	private final PlanResult result;
	private final MergeStrategy merge;

	public PlanStep(S scope, ColumnRef table, int offset, ColumnMeta[] columns, PlanResult result, MergeStrategy merge)
	{
		this.scope = scope;
		this.table = table;
		this.offset = offset;
		this.columns = columns;
		this.result = result;
		this.merge = merge;
	}

	public S getScope()
	{
		return scope;
	}

	public ColumnRef getTable()
	{
		return table;
	}

	/**
	 * The columns of the table start after this many values of the joined row.
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	 * The metadata of the table's columns; column i (from 1) stands at offset + i.
	 */
	public ColumnMeta[] getColumns()
	{
		return columns;
	}

	public PlanResult getResult()
	{
		return result;
	}

	/**
	 * How the rows of the table's statements are merged.
	 */
	public MergeStrategy getMerge()
	{
		return merge;
	}
}
