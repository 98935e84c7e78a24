/*
 * A SqlVisitor for a TRUNCATE statement; clone builds an instance with a null dialect, then
 * copyFrom fills it from this one.
 */
package EldaVan;

/**
 * TRUNCATE TABLE table.
 */
public class TruncateClause extends SqlVisitor
{
	public TruncateClause(SqlDialect dialect)
	{
		super(dialect);
	}

	@Override
	public Object clone()
	{
		TruncateClause s = new TruncateClause(null);
		s.copyFrom(this);
		return s;
	}
}
