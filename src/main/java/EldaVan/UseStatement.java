/*
 * A parsed USE statement that names the database to switch to. Its fields are final, so clone
 * simply builds a new statement with the same dialect and name.
 */
package EldaVan;

/**
 * USE database.
 */
public class UseStatement extends SqlVisitor
{
	private final String databaseName;

	public UseStatement(SqlDialect dialect, String databaseName)
	{
		super(dialect);
		this.databaseName = databaseName;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	@Override
	public Object clone()
	{
		return new UseStatement(dialect, databaseName);
	}
}
