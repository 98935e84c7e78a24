package EldaVan;

/**
 * NOT condition.
 */
public class UnaryExprNode extends PlanNode
{
	private final UnaryExpr condition;
	private final JoinSpec join;
	private final boolean allowAnother;

	public UnaryExprNode(UnaryExpr condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(parent);
		this.condition = condition;
		this.join = join;
		this.allowAnother = allowAnother;
	}

	public UnaryExpr getCondition()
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

	@Override
	protected int clauseFlags()
	{
		return conditionFlags(join, allowAnother);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object value = children.get(0).evaluate(context, row);
		return value == null ? null : Boolean.valueOf(!((Boolean) value).booleanValue());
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
}
