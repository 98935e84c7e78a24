/*
 * Abstract statement whose subclasses name a scope and a variable in it; the dialect is passed on
 * to SqlVisitor.
 */
package EldaVan;

/**
 * A statement that asks for the value of one variable of a scope. The parser makes none of these.
 */
public abstract class DescribeStatement extends SqlVisitor
{
	protected DescribeStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public abstract String getScope();

	public abstract String getName();
}
