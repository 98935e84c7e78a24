/*
 * A condition node for NOT that holds a single operand expression.
 */
package EldaVan;

/**
 * NOT operand.
 */
public class UnaryExpr extends Condition
{
	private Expression operand;

	public UnaryExpr(Expression operand)
	{
		this.operand = operand;
	}

	public Expression getOperand()
	{
		return operand;
	}

	@Override
	public Object clone()
	{
		UnaryExpr c = (UnaryExpr) super.clone();
		// Replaces the operand that the clone carries over from this object with the result of
		// copy.
		c.operand = copy(operand);
		return c;
	}
}
