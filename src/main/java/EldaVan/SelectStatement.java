package EldaVan;

/**
 * SELECT [DISTINCT] items FROM tables WHERE ... GROUP BY ... HAVING ... The tables are the
 * comma-separated entries of FROM, each possibly carrying a chain of joins; from() is the first.
 */
public class SelectStatement extends RowSource
{
	private boolean distinct;
	private ItemList2<SelectItem> items = new ItemList2<SelectItem>();
	private ItemList2<ColumnRef> tables = new ItemList2<ColumnRef>();
	private Expression condition;
	private ItemList2<Expression> groupBy = new ItemList2<Expression>();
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
	public ItemList2<SelectItem> items()
	{
		return items;
	}

	@Override
	public void setItems(ItemList2<SelectItem> items)
	{
		this.items = items;
	}

	/**
	 * The comma-separated tables of FROM; empty for a SELECT without FROM.
	 */
	public ItemList2<ColumnRef> getTables()
	{
		return tables;
	}

	/**
	 * The joins of FROM in order: those chained to each table, and for each comma an INNER join
	 * without ON.
	 */
	public ItemList2<JoinSpec> getJoins()
	{
		ItemList2<JoinSpec> joins = new ItemList2<JoinSpec>();
		for (int i = 0; i < tables.size(); i++)
		{
			if (i > 0)
			{
				joins.add(new JoinSpec(JoinType.INNER, tables.get(i), null));
			}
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
		return tableName != null || from() == null ? tableName : from().getName();
	}

	/**
	 * Makes the table the only one of FROM.
	 */
	@Override
	public void setFrom(ColumnRef from)
	{
		tables = new ItemList2<ColumnRef>();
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
		condition = condition == null ? cond : new BinaryExpr(condition, LogicalOperator.And, cond);
	}

	public ItemList2<Expression> getGroupBy()
	{
		return groupBy;
	}

	@SuppressWarnings("unchecked")
	public void setGroupBy(ItemList2<? extends Expression> groupBy)
	{
		this.groupBy = groupBy == null ? new ItemList2<Expression>() : (ItemList2<Expression>) groupBy;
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
		return new SqlParser(this);
	}
}
