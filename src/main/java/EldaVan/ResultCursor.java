/*
 * Chains several results behind one Result. next asks the CursorReader for the following cursor,
 * first closing the current one when autoRelease is on, and returns false once the reader returns
 * null or there is no reader. The column, value, status and output calls forward to the current
 * cursor when it is a Result and fall back otherwise. With autoRelease off, the caller owns each
 * cursor and must close it.
 */
package EldaVan;

/**
 * A result made of several results read in turn (the results of a statement with several parts).
 * The current result answers for the rows; next moves to the next result and, with auto-release
 * on, closes the one before.
 */
public class ResultCursor implements Result
{
	protected QueryCursor current;
	protected CursorReader reader;
	private boolean autoRelease = true;

	public ResultCursor(CursorReader reader, QueryCursor current)
	{
		this.reader = reader;
		this.current = current;
	}

	public void setAutoRelease(boolean autoRelease)
	{
		this.autoRelease = autoRelease;
	}

	@Override
	public boolean next() throws ConfigException
	{
		if (reader == null)
		{
			return false;
		}
		if (autoRelease && current != null)
		{
			current.close();
		}
		current = reader.next();
		return current != null;
	}

	@Override
	public void close() throws ConfigException
	{
		if (autoRelease && current != null)
		{
			current.close();
		}
		// current is cleared even when autoRelease is off, so later calls see no result.
		current = null;
	}

	private Result currentResult()
	{
		return current instanceof Result ? (Result) current : null;
	}

	@Override
	public ColumnMeta[] getColumns() throws ConfigException
	{
		Result result = currentResult();
		return result == null ? new ColumnMeta[0] : result.getColumns();
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception
	{
		Result result = currentResult();
		if (result == null)
		{
			throw SqlException.create(ErrorCategory.CORE, "The result has no current row.");
		}
		return result.getValue(column, sqlType);
	}

	@Override
	public int getStatusCode()
	{
		Result result = currentResult();
		// Returns -1 when there is no current Result, unlike the -2 a query result reports.
		return result == null ? -1 : result.getStatusCode();
	}

	@Override
	public Object[] getOutputs()
	{
		Result result = currentResult();
		return result == null ? null : result.getOutputs();
	}
}
