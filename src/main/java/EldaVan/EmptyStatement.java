package EldaVan;

/**
 * A text with no statement in it (only comments). The parser makes none of these: the Talkdesk data source takes no such statement.
 */
public abstract class EmptyStatement extends SqlVisitor
{
	protected EmptyStatement(SqlDialect dialect)
	{
		super(dialect);
	}
}
