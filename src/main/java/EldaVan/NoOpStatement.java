/*
 * An abstract SqlVisitor base that only passes the dialect to its superclass.
 */
package EldaVan;

/**
 * A statement the server accepts and does nothing for. The parser makes none of these: the Talkdesk data source takes no such statement.
 */
public abstract class NoOpStatement extends SqlVisitor
{
	protected NoOpStatement(SqlDialect dialect)
	{
		super(dialect);
	}
}
