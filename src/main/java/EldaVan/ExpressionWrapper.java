/*
 * Holds one expression, fixed at construction and possibly null, for code that passes it around in
 * place of a node.
 */
package EldaVan;

/**
 * An expression handed on in place of the node it stands for.
 */
public class ExpressionWrapper
{
	private final Expression expression;

	public ExpressionWrapper(Expression expression)
	{
		this.expression = expression;
	}

	public Expression getExpression()
	{
		return expression;
	}
}
