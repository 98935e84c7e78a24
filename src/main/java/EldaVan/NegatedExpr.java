/*
 * A SelectItem built from an expression and an optional alias; the one-argument form passes a null
 * alias.
 */
package EldaVan;

/**
 * A select item that stands for a computed expression (a + 1 AS x), or such an expression
 * wrapped where an item is expected. getExpression is the expression.
 */
public class NegatedExpr extends SelectItem
{
	public NegatedExpr(Expression expression)
	{
		super(expression, null);
	}

	public NegatedExpr(Expression expression, String alias)
	{
		super(expression, alias);
	}
}
