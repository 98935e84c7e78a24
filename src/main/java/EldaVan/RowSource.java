/*
 * Abstract base for row-yielding statements that holds the query-wide clauses both kinds share,
 * while subclasses supply the select list and FROM. The list fields start as empty lists rather
 * than null. copyFrom builds new lists and clones or copies each clause after the superclass copy,
 * so a copied statement can be rewritten without touching the lists of the statement it came from.
 */
package EldaVan;

/**
 * A statement that yields rows: a SELECT or a UNION. It carries the parts that apply to the
 * whole query: WITH definitions, ORDER BY, LIMIT/OFFSET and the OPTION query hints.
 */
public abstract class RowSource extends SqlVisitor
{
	private SyntaxItemList<CommonTableExpression> commonTableExpressions = new SyntaxItemList<CommonTableExpression>();
	private SyntaxItemList<OrderItem> orderBy = new SyntaxItemList<OrderItem>();
	private Expression limit;
	private Expression offset;
	private SyntaxItemList<String> options = new SyntaxItemList<String>();

	protected RowSource(SqlDialect dialect)
	{
		super(dialect);
	}

	public abstract void setItems(SyntaxItemList<SelectItem> items);

	public abstract void setFrom(ColumnRef from);

	/**
	 * The WITH definitions that come before the query.
	 */
	public SyntaxItemList<CommonTableExpression> getCommonTableExpressions()
	{
		return commonTableExpressions;
	}

	public SyntaxItemList<OrderItem> getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(SyntaxItemList<OrderItem> orderBy)
	{
		// A null argument stores an empty list instead, so callers of getOrderBy after this setter
		// need no null check.
		this.orderBy = orderBy == null ? new SyntaxItemList<OrderItem>() : orderBy;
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
	public SyntaxItemList<String> getOptions()
	{
		return options;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		RowSource r = (RowSource) other;
		// New lists are built, so adding or removing WITH definitions or hints on the copy leaves
		// the source's lists as they were; each definition is cloned as well.
		commonTableExpressions = new SyntaxItemList<CommonTableExpression>();
		for (CommonTableExpression cte : r.commonTableExpressions)
		{
			commonTableExpressions.add((CommonTableExpression) cte.clone());
		}
		orderBy = Expression.copy(r.orderBy);
		limit = Expression.copy(r.limit);
		offset = Expression.copy(r.offset);
		options = new SyntaxItemList<String>();
		// Hints are strings, so the new list holds the same string objects.
		options.addAll(r.options);
	}

	/**
	 * True for a query the planner has resolved already (a QueryResult).
	 */
	public boolean isResolved()
	{
		// Decided by the runtime class alone: only a QueryResult counts as resolved.
		return this instanceof QueryResult;
	}
}
