/*
 * Carries a correlated column together with the outer table it refers to, and answers for the
 * column in every respect: evaluate, getType and getDisplayText all pass straight to it. The node
 * has no parent when created, and it only holds the table for callers of getTable.
 */
package EldaVan;

/**
 * A column of a subquery that names a table of the outer query (a correlated column), with that
 * table. The column is taken out of the subquery's tree and put under this node.
 */
public class MatchedItem extends PlanNode
{
	private final ResultColumn column;
	private final ColumnRef table;

	public MatchedItem(ResultColumn column, ColumnRef table)
	{
		super(null);
		this.column = column;
		this.table = table;
		addChild(null, column);
	}

	public ResultColumn getColumn()
	{
		return column;
	}

	/**
	 * The table of the outer query the column names.
	 */
	public ColumnRef getTable()
	{
		return table;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		return column.evaluate(context, row);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return column.getType(context);
	}

	@Override
	public String getDisplayText()
	{
		return column.getDisplayText();
	}
}
