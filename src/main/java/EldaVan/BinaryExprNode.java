/*
 * Evaluates the left child first and evaluates the right child only when the left value does not
 * settle the result, following SQL's rules for NULL.
 */
package EldaVan;

/**
 * Two conditions joined by AND or OR, with the three-valued logic of SQL (NULL is unknown).
 */
public class BinaryExprNode extends ConditionNode<BinaryExpr>
{
	public BinaryExprNode(BinaryExpr condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(condition, parent, join, allowAnother);
	}

	public void setLeft(PlanNode left)
	{
		addChild(Integer.valueOf(0), left);
	}

	public void setRight(PlanNode right)
	{
		addChild(null, right);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object left = children.get(0).evaluate(context, row);
		boolean and = condition.getOperator() == LogicalOperator.And;
		// A FALSE left settles AND, and a TRUE left settles OR; in those cases the right child is
		// never evaluated.
		if (left != null && ((Boolean) left).booleanValue() != and)
		{
			return left;
		}
		Object right = children.get(1).evaluate(context, row);
		if (right != null && ((Boolean) right).booleanValue() != and)
		{
			return right;
		}
		// Neither side settled the result, so any NULL makes it unknown: TRUE AND NULL gives null,
		// while NULL AND FALSE has already returned FALSE above.
		return left == null || right == null ? null : Boolean.valueOf(and);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		return condition.getOperator() == ((BinaryExprNode) other).condition.getOperator();
	}
}
