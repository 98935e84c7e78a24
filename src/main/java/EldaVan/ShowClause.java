package EldaVan;

/**
 * SHOW DATABASES or SHOW TABLES [FROM database].
 */
public class ShowClause extends SqlVisitor
{
	public static final int DATABASES = 1, TABLES = 2;
	private final int kind;
	private final String database;

	public ShowClause(SqlDialect dialect, int kind, String database)
	{
		super(dialect);
		this.kind = kind;
		this.database = database;
	}

	/**
	 * DATABASES or TABLES.
	 */
	public int getKind()
	{
		return kind;
	}

	/**
	 * The database of SHOW TABLES FROM, or null.
	 */
	public String getDatabase()
	{
		return database;
	}

	@Override
	public Object clone()
	{
		return new ShowClause(dialect, kind, database);
	}
}
