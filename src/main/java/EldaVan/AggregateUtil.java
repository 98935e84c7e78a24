/*
 * Detects aggregates in expressions. isAggregate accepts only plain aggregate calls, by name.
 * containsAggregate walks an expression with a rewriter that records any aggregate or windowed
 * call while declining to enter row sources.
 */
package EldaVan;

/**
 * Tells aggregate calls apart.
 */
public class AggregateUtil
{
	/**
	 * True for a call of an aggregate function without OVER.
	 */
	public static boolean isAggregate(SelectItem item)
	{
		return item instanceof FunctionItem && ((FunctionItem) item).getOver() == null
			&& StatementPlanner.isAggregateName(item.getName());
	}

	/**
	 * True when the expression holds a call of an aggregate or window function outside
	 * subqueries.
	 */
	public static boolean containsAggregate(Expression e) throws Exception
	{
		// A one-element array, because the anonymous class can only capture an effectively final
		// local.
		final boolean[] found = new boolean[1];
		new SqlRewriter()
		{
			@Override
			protected SelectItem rewrite(SelectItem item) throws Exception
			{
				found[0] |= isAggregate(item) || item instanceof FunctionItem && ((FunctionItem) item).getOver() != null;
				return super.rewrite(item);
			}

			@Override
			protected boolean rewriteSource(RowSource source)
			{
				return false;
			}
		}.rewriteExpression(e);
		return found[0];
	}
}
