/*
 * Links one FROM table to the next as a node of a chain: each JoinSpec holds the next table, which
 * may hold its own JoinSpec.
 */
package EldaVan;

/**
 * How a table of the FROM clause is joined to the next one: the join kind, the joined table
 * (which may carry the next join in turn) and the ON condition.
 */
public class JoinSpec implements Cloneable
{
	private final JoinType type;
	private ColumnRef table;
	private Condition condition;

	public JoinSpec(JoinType type, ColumnRef table, Condition condition)
	{
		this.type = type;
		this.table = table;
		this.condition = condition;
	}

	public JoinType getType()
	{
		return type;
	}

	public ColumnRef getTable()
	{
		return table;
	}

	public Condition getCondition()
	{
		return condition;
	}

	@Override
	public Object clone()
	{
		// The joined table and the ON condition are copied rather than shared; the enum type is
		// shared.
		return new JoinSpec(type, table == null ? null : (ColumnRef) table.clone(), (Condition) Expression.copy(condition));
	}

	/**
	 * The package-private setters let JoinUtils.join extend a chain in place.
	 */
	void setTable(ColumnRef table)
	{
		this.table = table;
	}

	void setCondition(Condition condition)
	{
		this.condition = condition;
	}
}
