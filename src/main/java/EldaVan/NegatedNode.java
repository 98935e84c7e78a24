/*
 * Plan leaf for a NegatedExpr whose value comes from the expression itself, not from a row.
 * evaluate and getType both fold the expression again on each call and give the result to
 * LiteralNode for its value or its type. Folding recurses through binary expressions, folds both
 * sides, and applies the operator in the type the two operands promote to.
 */
package EldaVan;

/**
 * A select item that is a constant expression; its value is folded from the syntax tree.
 */
public class NegatedNode extends PlanNode
{
	private final NegatedExpr item;

	public NegatedNode(NegatedExpr item, Node parent, String alias)
	{
		super(parent);
		// A leaf: with no children, the walks of the base class over children see nothing here.
		children = null;
		this.item = item;
	}

	@Override
	public boolean isConstant()
	{
		return item.isConstant();
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// The context and the row are not used, and every call folds the whole expression again.
		return LiteralNode.valueOf(fold(item));
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return LiteralNode.typeOf(fold(item));
	}

	/**
	 * The value of a constant expression; arithmetic is done in the type its operands promote to,
	 * so 2 + 3 gives the integer 5.
	 */
	private static AggregateRef fold(Expression e) throws Exception
	{
		// A NegatedExpr is unwrapped to its expression when it has one, so nested wrappers fold
		// through.
		Expression inner = e instanceof NegatedExpr && ((NegatedExpr) e).getExpression() != null ? ((NegatedExpr) e).getExpression() : e;
		if (inner instanceof BinaryExpression)
		{
			BinaryExpression b = (BinaryExpression) inner;
			AggregateRef left = fold(b.getLeft());
			AggregateRef right = fold(b.getRight());
			// Both operand types go through NumericPromotion first, so the operator runs in one
			// common type.
			int type = NumericPromotion.promote(LiteralNode.typeOf(left).sqlType, LiteralNode.typeOf(right).sqlType);
			try
			{
				return BinaryExpression.evaluateTyped(b.getOperator(), left, right, type);
			}
			catch (RuntimeException x)
			{
				// An error of the arithmetic (Divide by zero.) comes wrapped: it is given as it is.
				throw x.getCause() instanceof Exception ? (Exception) x.getCause() : x;
			}
		}
		// Anything that is not a binary expression, literals included, is evaluated on its own.
		return inner.evaluate();
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(item);
	}
}
