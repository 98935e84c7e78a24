/*
 * Describes a client statement by its SQL text and syntax tree. create is the only way to build
 * one, and getAccessType classifies the tree by its class.
 */
package EldaVan;

/**
 * A statement a remoting client sent: its SQL, its syntax tree and whether it reads or writes.
 */
public class QueryInfo
{
	public static final int READ = 0, WRITE = 1;
	private final String sql;
	private final SqlVisitor statement;

	private QueryInfo(String sql, SqlVisitor statement)
	{
		this.sql = sql;
		this.statement = statement;
	}

	public static QueryInfo create(String sql, SqlVisitor statement)
	{
		return new QueryInfo(sql, statement);
	}

	public String getSql()
	{
		return sql;
	}

	public SqlVisitor getStatement()
	{
		return statement;
	}

	/**
	 * WRITE for statements that change data or schema, READ for the others.
	 */
	public int getAccessType()
	{
		// Any class not in this chain gives READ, and so does a null tree, since instanceof is
		// false for null.
		return statement instanceof InsertStatement || statement instanceof UpdateStatement || statement instanceof DeleteStatement
			|| statement instanceof CreateTableStatement || statement instanceof CreateStatement || statement instanceof AlterStatement
			|| statement instanceof DropStatement || statement instanceof TruncateClause || statement instanceof LoadDataStatement
			? WRITE : READ;
	}
}
