/*
 * Lets a subclass replace parts of a parsed statement by overriding hook methods, which transform
 * calls in a fixed order: every select-list item first, then the WHERE condition. Before each
 * phase transform sets clause, so a hook can tell which clause it is working on, and it builds
 * converter once per statement for the hooks to use. transformCondition and transformOperand call
 * each other to walk AND, OR and NOT trees, building a new node only when an operand comes back as
 * a different object.
 */
package EldaVan;

/**
 * Rewrites the syntax tree of a statement before it is planned: each item of the select list,
 * then each condition of the WHERE clause, goes through a transform method that returns the item
 * or condition to use instead (the same one when nothing changes). The clause being transformed
 * is in clause; converter resolves a column's qualifier to its table.
 */
public abstract class BaseTransformer
{
	protected ClauseType clause;
	protected TableConverter converter;

	/**
	 * Transforms the select list and the WHERE clause of the statement in place.
	 */
	public void transform(SqlVisitor statement) throws Exception
	{
		// Built again on each call, so it always reflects the tables of the statement being
		// transformed.
		converter = new TableConverter(statement);
		clause = ClauseType.SelectListItem;
		SyntaxItemList<SelectItem> items = statement.items();
		// A statement with no select list skips this phase instead of failing.
		for (int i = 0; items != null && i < items.size(); i++)
		{
			items.set(i, transformSelectItem(items.get(i)));
		}
		clause = ClauseType.Where;
		// instanceof is also false for a missing WHERE clause, so the condition phase is skipped.
		if (statement.getCondition() instanceof Condition)
		{
			statement.setCondition(transformCondition((Condition) statement.getCondition()));
		}
	}

	protected SelectItem transformSelectItem(SelectItem selectItem) throws Exception
	{
		return selectItem;
	}

	/**
	 * Transforms the operands of AND, OR and NOT; any other condition stays as it is.
	 */
	protected Condition transformCondition(Condition condition) throws Exception
	{
		if (condition instanceof BinaryExpr)
		{
			BinaryExpr binary = (BinaryExpr) condition;
			Expression left = transformOperand(binary.getLeft());
			Expression right = transformOperand(binary.getRight());
			// The check is by identity: when both operands come back as the same objects, the
			// original node is kept and the tree is left unchanged.
			if (left != binary.getLeft() || right != binary.getRight())
			{
				return new BinaryExpr(left, binary.getOperator(), right);
			}
		}
		else if (condition instanceof UnaryExpr)
		{
			Expression operand = transformOperand(((UnaryExpr) condition).getOperand());
			if (operand != ((UnaryExpr) condition).getOperand())
			{
				return new UnaryExpr(operand);
			}
		}
		return condition;
	}

	private Expression transformOperand(Expression operand) throws Exception
	{
		// Operands that are not conditions, such as plain expressions, are passed back as they are
		// and never reach transformCondition.
		return operand instanceof Condition ? transformCondition((Condition) operand) : operand;
	}
}
