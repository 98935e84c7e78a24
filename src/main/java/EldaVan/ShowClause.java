/*
 * Describes a parsed SHOW statement that cannot be changed: its kind as an int constant, the
 * database, the FULL flag and the LIKE pattern, all fixed in the constructor. clone builds a new
 * instance from the same values and then copies the base SqlVisitor state with copyFrom.
 */
package EldaVan;

/**
 * SHOW DATABASES, SHOW [FULL] TABLES [FROM database], SHOW [FULL] COLUMNS FROM table [FROM
 * database], SHOW [GLOBAL | SESSION] VARIABLES, SHOW STATUS or SHOW PROCESSLIST, each with an
 * optional LIKE pattern.
 */
public class ShowClause extends SqlVisitor
{
	/**
	 * The values are not contiguous (COLUMNS is 10), so compare kinds with these constants.
	 */
	public static final int DATABASES = 1, TABLES = 2, VARIABLES = 3, STATUS = 4, PROCESSLIST = 5, COLUMNS = 10;
	private final int kind;
	private final String database;
	private final boolean full;
	private final String pattern;

	public ShowClause(SqlDialect dialect, int kind, String database, boolean full, String pattern)
	{
		super(dialect);
		this.kind = kind;
		this.database = database;
		this.full = full;
		this.pattern = pattern;
	}

	/**
	 * One of the kinds above.
	 */
	public int getKind()
	{
		return kind;
	}

	/**
	 * The database of SHOW TABLES FROM or SHOW COLUMNS FROM, or null.
	 */
	public String getDatabase()
	{
		return database;
	}

	/**
	 * True for SHOW FULL.
	 */
	public boolean isFull()
	{
		return full;
	}

	/**
	 * The LIKE pattern the names shown must match, or null.
	 */
	public String getPattern()
	{
		return pattern;
	}

	@Override
	public Object clone()
	{
		// The fields are final, so a copy has to go through the constructor; copyFrom then brings
		// over what the base class holds.
		ShowClause c = new ShowClause(dialect, kind, database, full, pattern);
		c.copyFrom(this);
		return c;
	}
}
