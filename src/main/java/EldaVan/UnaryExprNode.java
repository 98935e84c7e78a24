/*
 * Evaluates NOT over its single child with three-valued logic. A NULL operand gives NULL, and any
 * other value is the inverted Boolean.
 */
package EldaVan;

/**
 * NOT condition.
 */
public class UnaryExprNode extends ConditionNode<UnaryExpr>
{
	public UnaryExprNode(UnaryExpr condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(condition, parent, join, allowAnother);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// Only the first child is read. A non-null result that is not a Boolean fails the cast
		// with a ClassCastException.
		Object value = children.get(0).evaluate(context, row);
		return value == null ? null : Boolean.valueOf(!((Boolean) value).booleanValue());
	}
}
