package EldaVan;

/**
 * A text with no statement in it (empty, or only semicolons or comments).
 */
public class EmptyStatement extends SqlVisitor
{
	public EmptyStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	@Override
	public void writeTo(SqlWriter writer)
	{
	}

	@Override
	public Object clone()
	{
		return new EmptyStatement(dialect);
	}
}
