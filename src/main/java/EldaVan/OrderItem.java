/*
 * Holds one sort key of an ORDER BY: the direction and both NULL-order flags are final. Only the
 * expression can differ between copies, and clone builds a new item from Expression.copy of it.
 */
package EldaVan;

/**
 * An ORDER BY item: expression, direction and where NULLs sort. When the NULL order is not
 * written, it follows the direction (first for ASC, last for DESC).
 */
public class OrderItem implements Cloneable
{
	private Expression expression;
	private final SortDirection direction;
	private final boolean nullsFirst;
	/**
	 * When true, OverNode ignores nullsFirst and derives the NULL order from the direction
	 * instead.
	 */
	private final boolean defaultNullOrder;

	public OrderItem(Expression expression, SortDirection direction, boolean nullsFirst, boolean defaultNullOrder)
	{
		this.expression = expression;
		this.direction = direction;
		this.nullsFirst = nullsFirst;
		this.defaultNullOrder = defaultNullOrder;
	}

	public Expression getExpression()
	{
		return expression;
	}

	public SortDirection getDirection()
	{
		return direction;
	}

	public boolean isNullsFirst()
	{
		return nullsFirst;
	}

	/**
	 * True when NULLS FIRST/LAST was not written.
	 */
	public boolean isDefaultNullOrder()
	{
		return defaultNullOrder;
	}

	@Override
	public Object clone()
	{
		return new OrderItem(Expression.copy(expression), direction, nullsFirst, defaultNullOrder);
	}
}
