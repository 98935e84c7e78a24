/*
 * Statement object for COMMIT or ROLLBACK that only writes its keyword back out and clones itself.
 */
package EldaVan;

/**
 * COMMIT or ROLLBACK: the data source has no transactions, so there is nothing to end.
 */
public class CommitStatement extends SqlVisitor
{
	private final String keyword;

	/**
	 * The statement of the keyword, COMMIT or ROLLBACK.
	 */
	public CommitStatement(SqlDialect dialect, String keyword)
	{
		super(dialect);
		// Upper-cased once here, so writeTo prints COMMIT or ROLLBACK whatever case the query text
		// used.
		this.keyword = keyword.toUpperCase();
	}

	@Override
	public void writeTo(SqlWriter writer)
	{
		writer.append(keyword);
	}

	@Override
	public Object clone()
	{
		// The keyword is already upper-case, so the new object's constructor leaves it unchanged;
		// the dialect is shared.
		return new CommitStatement(dialect, keyword);
	}
}
