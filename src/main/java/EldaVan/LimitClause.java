/*
 * Holds the row limit and offset expressions of a DELETE; either may be null.
 */
package EldaVan;

/**
 * LIMIT n [OFFSET m] of a DELETE.
 */
public class LimitClause implements Cloneable
{
	private final Expression limit;
	private final Expression offset;

	public LimitClause(Expression limit, Expression offset)
	{
		this.limit = limit;
		this.offset = offset;
	}

	public Expression getLimit()
	{
		return limit;
	}

	public Expression getOffset()
	{
		return offset;
	}

	@Override
	public Object clone()
	{
		// Builds a new clause from Expression.copy of each part instead of super.clone, so the
		// clone has its own expression objects.
		return new LimitClause(Expression.copy(limit), Expression.copy(offset));
	}
}
