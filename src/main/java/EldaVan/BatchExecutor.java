/*
 * Collects rows of handle, parser and parameters, then runBatch prepares and executes each row in
 * order through the connection's executor. Each run fills a count array and a matching errors
 * array, and getRowError reads errors until the next run replaces it. addSqlBatch queues a row
 * with an empty PropertyList.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the rows of a batch, each a statement with its parameter values, through the connection's
 * executor. A failed row does not stop the others: it counts as EXECUTE_FAILED and keeps its error.
 * A query counts as SUCCESS_NO_INFO.
 */
public class BatchExecutor
{
	private final ConnectionSettings connection;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	/**
	 * Replaced at the start of each run; clearBatch leaves it alone, so the errors of the last run
	 * stay readable.
	 */
	private Exception[] errors = new Exception[0];

	public BatchExecutor(ConnectionSettings connection)
	{
		this.connection = connection;
	}

	public void clearBatch()
	{
		rows.clear();
	}

	public void addParamBatch(ExecutionHandle handle, SqlParser parser, PropertyList params)
	{
		rows.add(new Object[] { handle, parser, params });
	}

	public void addSqlBatch(ExecutionHandle handle, SqlParser parser)
	{
		rows.add(new Object[] { handle, parser, new PropertyList() });
	}

	/**
	 * Runs the rows in order and gives the count of each.
	 */
	public int[] runBatch() throws Exception
	{
		// Fetched once and used for every row of the run.
		Executor executor = connection.getExecutor();
		int[] counts = new int[rows.size()];
		errors = new Exception[rows.size()];
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row = rows.get(i);
			try
			{
				ExecutionHandle handle = (ExecutionHandle) row[0];
				QueryCommand command = executor.prepare(new ExecutionParams((SqlParser) row[1], null, 1, (PropertyList) row[2], null, handle));
				Result result = executor.execute(command, connection, command.getOptions());
				// A negative status code, as a query gives, becomes Statement.SUCCESS_NO_INFO;
				// otherwise the status code is taken as the count.
				counts[i] = result.getStatusCode() < 0 ? java.sql.Statement.SUCCESS_NO_INFO : result.getStatusCode();
				result.close();
			}
			catch (Exception e)
			{
				errors[i] = e;
				// The exception is kept for getRowError, and the loop goes on with the next row.
				counts[i] = java.sql.Statement.EXECUTE_FAILED;
			}
		}
		return counts;
	}

	/**
	 * The error of a row of the last run, or null.
	 */
	public Exception getRowError(int index)
	{
		// An index past the rows of the last run gives null.
		return index < errors.length ? errors[index] : null;
	}
}
