/*
 * Abstract base for CREATE statements of objects other than tables; a subclass only passes its SQL
 * dialect on to SqlVisitor.
 */
package EldaVan;

/**
 * CREATE of an object other than a table (CREATE TABLE is CreateTableStatement). The parser makes none of these: the Talkdesk data source takes no such statement.
 */
public abstract class CreateStatement extends SqlVisitor
{
	protected CreateStatement(SqlDialect dialect)
	{
		super(dialect);
	}
}
