package EldaVan;

/**
 * ALTER TABLE table action, ...
 */
public class AlterStatement extends SqlVisitor
{
	private ItemList2<AlterTableAction> actions = new ItemList2<AlterTableAction>();

	public AlterStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public ItemList2<AlterTableAction> getActions()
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
		actions = new ItemList2<AlterTableAction>();
		actions.addAll(((AlterStatement) other).actions);
	}
}
