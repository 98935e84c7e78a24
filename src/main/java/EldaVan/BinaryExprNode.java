package EldaVan;

/**
 * Two conditions joined by AND or OR, with the three-valued logic of SQL (NULL is unknown).
 */
public class BinaryExprNode extends PlanNode
{
	private final BinaryExpr condition;
	private final JoinSpec join;
	private final boolean allowAnother;

	/**
	 * The join is that of the ON clause the condition belongs to, or null.
	 */
	public BinaryExprNode(BinaryExpr condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(parent);
		this.condition = condition;
		this.join = join;
		this.allowAnother = allowAnother;
	}

	public BinaryExpr getCondition()
	{
		return condition;
	}

	/**
	 * The join of the ON clause the condition belongs to, or null.
	 */
	public JoinSpec getJoin()
	{
		return join;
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
	protected int clauseFlags()
	{
		return conditionFlags(join, allowAnother);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object left = children.get(0).evaluate(context, row);
		boolean and = condition.getOperator() == LogicalOperator.And;
		if (left != null && ((Boolean) left).booleanValue() != and)
		{
			return left;
		}
		Object right = children.get(1).evaluate(context, row);
		if (right != null && ((Boolean) right).booleanValue() != and)
		{
			return right;
		}
		return left == null || right == null ? null : Boolean.valueOf(and);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return new TypeFactory().create(16, (Integer) null, null, null);
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(condition);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		return condition.getOperator() == ((BinaryExprNode) other).condition.getOperator();
	}
}
