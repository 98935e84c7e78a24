/*
 * Statement tree for ALTER TABLE, holding its actions in order on top of the SqlVisitor base.
 */
package EldaVan;

/**
 * ALTER TABLE table action, ...
 */
public class AlterStatement extends SqlVisitor
{
	private SyntaxItemList<AlterTableAction> actions = new SyntaxItemList<AlterTableAction>();

	public AlterStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public SyntaxItemList<AlterTableAction> getActions()
	{
		return actions;
	}

	@Override
	public Object clone()
	{
		AlterStatement s = new AlterStatement(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		// The copy gets its own list holding the same action objects, so adding an action to a
		// clone leaves the original unchanged.
		actions = new SyntaxItemList<AlterTableAction>();
		actions.addAll(((AlterStatement) other).actions);
	}
}
