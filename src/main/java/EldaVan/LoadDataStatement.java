package EldaVan;

/**
 * LOAD DATA. The parser makes none of these: the Talkdesk data source takes no such statement.
 */
public abstract class LoadDataStatement extends SqlVisitor
{
	protected LoadDataStatement(SqlDialect dialect)
	{
		super(dialect);
	}
}
