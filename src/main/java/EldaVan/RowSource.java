package EldaVan;

/**
 * A statement that yields rows: a SELECT or a UNION. It carries the parts that apply to the
 * whole query: WITH definitions, ORDER BY, LIMIT/OFFSET and the OPTION query hints.
 */
public abstract class RowSource extends SqlVisitor
{
	private ItemList2<CommonTableExpression> commonTableExpressions = new ItemList2<CommonTableExpression>();
	private ItemList2<OrderItem> orderBy = new ItemList2<OrderItem>();
	private Expression limit;
	private Expression offset;
	private ItemList2<String> options = new ItemList2<String>();

	protected RowSource(SqlDialect dialect)
	{
		super(dialect);
	}

	public abstract void setItems(ItemList2<SelectItem> items);

	public abstract void setFrom(ColumnRef from);

	/**
	 * The WITH definitions that come before the query.
	 */
	public ItemList2<CommonTableExpression> getCommonTableExpressions()
	{
		return commonTableExpressions;
	}

	public ItemList2<OrderItem> getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(ItemList2<OrderItem> orderBy)
	{
		this.orderBy = orderBy == null ? new ItemList2<OrderItem>() : orderBy;
	}

	/**
	 * The row limit (TOP n, LIMIT n, FETCH n), or null.
	 */
	public Expression getLimit()
	{
		return limit;
	}

	public void setLimit(Expression limit)
	{
		this.limit = limit;
	}

	public Expression getOffset()
	{
		return offset;
	}

	public void setOffset(Expression offset)
	{
		this.offset = offset;
	}

	/**
	 * The query hints of OPTION (...), as written.
	 */
	public ItemList2<String> getOptions()
	{
		return options;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		RowSource r = (RowSource) other;
		commonTableExpressions = new ItemList2<CommonTableExpression>();
		for (CommonTableExpression cte : r.commonTableExpressions)
		{
			commonTableExpressions.add((CommonTableExpression) cte.clone());
		}
		orderBy = Expression.copy(r.orderBy);
		limit = Expression.copy(r.limit);
		offset = Expression.copy(r.offset);
		options = new ItemList2<String>();
		options.addAll(r.options);
	}

	/**
	 * True for a query the planner has resolved already (a QueryResult).
	 */
	public boolean isResolved()
	{
		return this instanceof QueryResult;
	}
}
