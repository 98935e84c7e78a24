/*
 * Base of ALTER TABLE actions; each subclass fixes its kind at construction.
 */
package EldaVan;

/**
 * One action of ALTER TABLE.
 */
public abstract class AlterTableAction
{
	private final AlterActionType type;

	protected AlterTableAction(AlterActionType type)
	{
		this.type = type;
	}

	public AlterActionType getType()
	{
		return type;
	}
}
