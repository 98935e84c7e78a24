/*
 * Serves the rows of a report file in order through a cursor that hasRow, currentRow and emitRow
 * share. The first hasRow call loads every row into an internal buffer. After that, hasRow checks
 * the cursor against the row count and the limit. Calls must go in turn: hasRow returning true,
 * then currentRow as often as needed, then emitRow to move on.
 */
package EldaVan;

/**
 * Reads the rows of a report file and hands them on one by one. The file is read whole, at the
 * first request for a row, in the caller's thread: there is no read-ahead to size or share among
 * threads, so the buffer size and concurrency a job is given change nothing.
 */
public class FetchJob
{
	private final ReportFileReader reader;
	private final ResultBuffer rows = new ResultBuffer();
	private boolean read;
	private int next;
	private int rowLimit = -1;

	public FetchJob(ReportFileReader reader)
	{
		this.reader = reader;
	}

	/**
	 * The most rows handed on; -1 for all.
	 */
	public void setRowLimit(int rowLimit)
	{
		this.rowLimit = rowLimit;
	}

	public void setBufferSize(int rows)
	{
	}

	public void setConcurrency(int threads)
	{
	}

	public boolean hasRow() throws ConfigException
	{
		if (!read)
		{
			reader.read(rows);
			read = true;
		}
		// With a limit of 2 and 5 rows, hasRow turns false once two rows are emitted; a limit of 0
		// yields none.
		return next < rows.getRows().size() && (rowLimit < 0 || next < rowLimit);
	}

	public RecordStore currentRow()
	{
		return rows.getRows().get(next);
	}

	/**
	 * Adds the current row to the rows of the result and moves to the next.
	 */
	public void emitRow(ResultBuffer result)
	{
		result.getRows().add(rows.getRows().get(next++));
	}
}
