/*
 * Holds the parts of one SELECT and lets callers read or replace each of them. FROM is kept as a
 * list of comma-separated tables, each of which may head a chain of joins. getJoins flattens these
 * into a single ordered list. Conditions added one at a time are joined with AND. clone makes a
 * deep copy through copyFrom, and getQuery wraps the statement in a parser to run.
 */
package EldaVan;

/**
 * SELECT [DISTINCT] items FROM tables WHERE ... GROUP BY ... HAVING ... The tables are the
 * comma-separated entries of FROM, each possibly carrying a chain of joins; from() is the first.
 */
public class SelectStatement extends RowSource
{
	private boolean distinct;
	private SyntaxItemList<SelectItem> items = new SyntaxItemList<SelectItem>();
	private SyntaxItemList<ColumnRef> tables = new SyntaxItemList<ColumnRef>();
	private Expression condition;
	/**
	 * Never null: setGroupBy puts an empty list in place of null.
	 */
	private SyntaxItemList<Expression> groupBy = new SyntaxItemList<Expression>();
	private Expression having;

	public SelectStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	@Override
	public SyntaxItemList<SelectItem> items()
	{
		return items;
	}

	@Override
	public void setItems(SyntaxItemList<SelectItem> items)
	{
		this.items = items;
	}

	/**
	 * The comma-separated tables of FROM; empty for a SELECT without FROM.
	 */
	public SyntaxItemList<ColumnRef> getTables()
	{
		return tables;
	}

	/**
	 * The joins of FROM in order: those chained to each table, and for each comma an INNER join
	 * without ON.
	 */
	public SyntaxItemList<JoinSpec> getJoins()
	{
		SyntaxItemList<JoinSpec> joins = new SyntaxItemList<JoinSpec>();
		for (int i = 0; i < tables.size(); i++)
		{
			if (i > 0)
			{
				// A comma table comes in as an INNER join with no condition, placed before that
				// table's own chain. FROM a JOIN b ON x, c gives the join to b, then INNER c.
				joins.add(new JoinSpec(JoinType.INNER, tables.get(i), null));
			}
			// Follows the chain through each join's table until a table has no join.
			for (ColumnRef t = tables.get(i); t.getJoin() != null; t = t.getJoin().getTable())
			{
				joins.add(t.getJoin());
			}
		}
		return joins;
	}

	@Override
	public ColumnRef from()
	{
		return tables.isEmpty() ? null : tables.get(0);
	}

	/**
	 * The table the SELECT reads: the first table of FROM, unqualified.
	 */
	@Override
	public String getTableName()
	{
		// An explicit tableName wins; otherwise the first table's name is used, and null when
		// there is no FROM.
		return tableName != null || from() == null ? tableName : from().getName();
	}

	/**
	 * Makes the table the only one of FROM.
	 */
	@Override
	public void setFrom(ColumnRef from)
	{
		// A new list replaces the old one rather than clearing it; null leaves FROM empty.
		tables = new SyntaxItemList<ColumnRef>();
		if (from != null)
		{
			tables.add(from);
		}
	}

	@Override
	public Expression getCondition()
	{
		return condition;
	}

	@Override
	public void setCondition(Expression condition)
	{
		this.condition = condition;
	}

	@Override
	public void addCondition(Expression cond)
	{
		// Calls nest to the left: a, then b, then c gives ((a AND b) AND c).
		condition = condition == null ? cond : new BinaryExpr(condition, LogicalOperator.And, cond);
	}

	public SyntaxItemList<Expression> getGroupBy()
	{
		return groupBy;
	}

	@SuppressWarnings("unchecked")
	public void setGroupBy(SyntaxItemList<? extends Expression> groupBy)
	{
		// The given list is kept as it is, not copied, so later changes to it show here.
		this.groupBy = groupBy == null ? new SyntaxItemList<Expression>() : (SyntaxItemList<Expression>) groupBy;
	}

	public Expression getHaving()
	{
		return having;
	}

	public void setHaving(Expression having)
	{
		this.having = having;
	}

	@Override
	public Object clone()
	{
		// Built with a null dialect, then copyFrom fills it from this statement.
		SelectStatement s = new SelectStatement(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		SelectStatement s = (SelectStatement) other;
		distinct = s.distinct;
		// Each part is copied with Expression.copy, so the clone's lists and expressions are
		// separate objects from this statement's.
		items = Expression.copy(s.items);
		tables = Expression.copy(s.tables);
		condition = Expression.copy(s.condition);
		groupBy = Expression.copy(s.groupBy);
		having = Expression.copy(s.having);
	}

	/**
	 * The statement as a query to run.
	 */
	public SqlParser getQuery()
	{
		// Each call wraps the statement in a new parser.
		return new SqlParser(this);
	}
}
