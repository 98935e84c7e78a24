package EldaVan;

/**
 * What a JDBC error is made of for one error record: its kind and its SQLSTATE. Kind 10 is a
 * statement error (SQLSTATE 42000); kind 0 any other (HY000).
 */
public class ErrorDetail
{
	public final int kind;
	public final String sqlState;

	public ErrorDetail(int kind, String sqlState)
	{
		this.kind = kind;
		this.sqlState = sqlState;
	}
}
