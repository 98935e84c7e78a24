/*
 * Wraps a query result as a read-only JDBC result set that is tied to the statement that made it.
 * bind copies the statement's row limit, and setMode can stop further reads later on.
 */
package EldaVan;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result set a statement of the driver hands out: a read-only result set bound to its
 * statement, which reads at most the statement's maxRows rows (0: all). Mode 1 (after the
 * statement was cancelled) reads no further rows.
 */
public class JdbcResultSet extends ReadOnlyResultSet
{
	private final ConnectionHolder holder;
	private BaseStatement statement;
	private int mode;
	private int maxRows;

	public JdbcResultSet(Result result, ConnectionHolder holder) throws SQLException
	{
		super(result);
		this.holder = holder;
	}

	public void bind(BaseStatement statement) throws SQLException
	{
		this.statement = statement;
		// maxRows is read once, at bind; later changes to the statement's limit do not reach this
		// result set.
		this.maxRows = statement.getMaxRows();
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	protected boolean hasMoreRows()
	{
		// Example: with maxRows 10 and 10 rows read the result is false; a maxRows of 0 or below
		// never limits.
		return mode != 1 && (maxRows <= 0 || rowsRead() < maxRows);
	}

	@Override
	public Statement getStatement() throws SQLException
	{
		// Only a DirectStatement hands out its caller. Any other statement type, or a result set
		// that was never bound, gives null.
		return statement instanceof DirectStatement ? ((DirectStatement) statement).caller : null;
	}

	public ConnectionHolder getHolder()
	{
		return holder;
	}
}
