/*
 * Holds two operands and the AND or OR joining them; the operator is fixed. clone gives the copy
 * its own copies of both operands.
 */
package EldaVan;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpr extends Condition
{
	private Expression left;
	private final LogicalOperator operator;
	private Expression right;

	public BinaryExpr(Expression left, LogicalOperator operator, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	public LogicalOperator getOperator()
	{
		return operator;
	}

	public Expression getRight()
	{
		return right;
	}

	@Override
	public Object clone()
	{
		BinaryExpr c = (BinaryExpr) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
