/*
 * Holds a parsed UPDATE: the SET assignments as column expressions and an optional WHERE
 * condition. addCondition narrows the condition with AND, and clone rebuilds both parts through
 * copyFrom.
 */
package EldaVan;

/**
 * UPDATE table SET column = value, ... [WHERE condition].
 */
public class UpdateStatement extends SqlVisitor
{
	private SyntaxItemList<ColumnExpr> values = new SyntaxItemList<ColumnExpr>();
	private Expression condition;

	public UpdateStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public SyntaxItemList<ColumnExpr> getValues()
	{
		return values;
	}

	public void setValues(SyntaxItemList<ColumnExpr> values)
	{
		this.values = values;
	}

	@Override
	public Expression getCondition()
	{
		return condition;
	}

	@Override
	public void setCondition(Expression condition)
	{
		this.condition = condition;
	}

	@Override
	public void addCondition(Expression cond)
	{
		// With no condition yet, the new one becomes the whole condition. Otherwise both are
		// joined, so adding A and then B gives A AND B.
		condition = condition == null ? cond : new BinaryExpr(condition, LogicalOperator.And, cond);
	}

	@Override
	public Object clone()
	{
		// Starts from a null dialect and takes everything else from this statement through
		// copyFrom.
		UpdateStatement s = new UpdateStatement(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		UpdateStatement s = (UpdateStatement) other;
		values = Expression.copy(s.values);
		condition = Expression.copy(s.condition);
	}
}
