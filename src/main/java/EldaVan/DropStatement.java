package EldaVan;

/**
 * DROP of an object. The parser makes none of these: the Talkdesk data source takes no such statement.
 */
public abstract class DropStatement extends SqlVisitor
{
	protected DropStatement(SqlDialect dialect)
	{
		super(dialect);
	}
}
