/*
 * Holds a comparison's left expression, operator and right expression; the operator never changes.
 * clone replaces the copy's operands with copy() of them, so the clone's operands are separate
 * objects from the original's.
 */
package EldaVan;

/**
 * A comparison: left operator right. For IN the right side is an ArrayExpr (a list) or a
 * ParameterExpr (a subquery); for IS and IS NOT it is the NULL, TRUE or FALSE literal.
 */
public class BinaryCondition extends Condition
{
	private Expression left;
	private final Operator operator;
	private Expression right;

	public BinaryCondition(Expression left, Operator operator, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public Expression getRight()
	{
		return right;
	}

	/**
	 * True for IS NULL and IS NOT NULL.
	 */
	public boolean isNullComparison()
	{
		// The right side must be the NULL literal, so IS TRUE and IS FALSE do not count.
		return (operator == Operator.IS || operator == Operator.IS_NOT) && right != null && right.isLiteral() && right.getLiteral().isNull();
	}

	@Override
	public Object clone()
	{
		BinaryCondition c = (BinaryCondition) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
