/*
 * Describes the SQL syntax of a target database: a name, an identifier Quoter and whether the row
 * limit is written as TOP. A shared default instance uses brackets with LIMIT. forName builds a
 * new instance on each call for the names it knows, and toSql hands this dialect to SqlWriter to
 * write a statement out.
 */
package EldaVan;

/**
 * How SQL is written for a database: how identifiers are quoted and whether the row limit is
 * written as TOP n or as LIMIT n.
 */
public class SqlDialect
{
	/**
	 * Shared instance, returned by getDefault and for unknown names. Names forName recognises get
	 * fresh instances, so they are never the same object as this one.
	 */
	private static final SqlDialect DEFAULT = new SqlDialect("Default", new Quoter("[", "]"), false);

	private final String name;
	private final Quoter quoter;
	private final boolean top;

	private SqlDialect(String name, Quoter quoter, boolean top)
	{
		this.name = name;
		this.quoter = quoter;
		this.top = top;
	}

	/**
	 * The engine's own dialect: [quoted] identifiers, LIMIT and OFFSET.
	 */
	public static SqlDialect getDefault()
	{
		return DEFAULT;
	}

	/**
	 * The dialect of a name (SqlServer, MySQL, Sqlite, PostgreSQL; case ignored); the default
	 * dialect for any other name.
	 */
	public static SqlDialect forName(String name)
	{
		// A null name maps to the default dialect. Matching ignores case, so 'MySql' and 'MYSQL'
		// both give backticks.
		String key = name == null ? "" : name.toLowerCase();
		if (key.equals("sqlserver") || key.equals("tsql"))
		{
			// 'tsql' is another name for SqlServer: brackets and TOP.
			return new SqlDialect("SqlServer", new Quoter("[", "]"), true);
		}
		if (key.equals("mysql"))
		{
			return new SqlDialect("MySQL", new Quoter("`", "`"), false);
		}
		if (key.equals("sqlite") || key.equals("postgresql"))
		{
			// These keep the caller's spelling as their name (for example 'SQLite'), unlike the
			// fixed names above.
			return new SqlDialect(name, Quoter.DEFAULT.copy(), false);
		}
		// Unknown names fall back to the shared default without any error.
		return DEFAULT;
	}

	public String getName()
	{
		return name;
	}

	Quoter getQuoter()
	{
		return quoter;
	}

	/**
	 * True when the row limit is written as TOP n (OFFSET/FETCH when there is an offset).
	 */
	boolean usesTop()
	{
		return top;
	}

	/**
	 * The statement written as SQL in this dialect.
	 */
	public String toSql(SqlVisitor statement) throws Exception
	{
		return SqlWriter.forDialect(this).write(statement).getSql();
	}
}
