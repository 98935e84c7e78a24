package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * One execution of statements: the statements it runs, its time limit and whether it was
 * cancelled. The engine checks it while it reads and computes rows.
 */
public class ExecutionHandle implements QueryHandle
{
	private final List<SqlParser> statements = new ArrayList<SqlParser>();
	private QueryCommand command;
	private long deadline;
	private volatile boolean cancelled;
	private boolean released;

	public List<SqlParser> getStatements()
	{
		return statements;
	}

	@Override
	public QueryCommand getCommand()
	{
		return command;
	}

	void setCommand(QueryCommand command)
	{
		this.command = command;
	}

	/**
	 * Starts the time limit: the execution may run for that many seconds from now; 0 is no limit.
	 */
	public void setTimeout(int seconds)
	{
		deadline = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
	}

	/**
	 * Starts an execution under the handle: not cancelled, with the time limit from now.
	 */
	public void start(int seconds)
	{
		cancelled = false;
		setTimeout(seconds);
	}

	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Fails when the execution was cancelled or ran past its time limit.
	 */
	public void check() throws SqlException
	{
		if (cancelled)
		{
			throw SqlException.create(ErrorCategory.STMT, "The query was cancelled.");
		}
		if (deadline > 0L && System.currentTimeMillis() > deadline)
		{
			throw SqlException.create(ErrorCategory.STMT, "The query timed out.");
		}
	}

	/**
	 * Ends the execution; its statements are forgotten.
	 */
	public void release()
	{
		released = true;
		statements.clear();
	}

	public boolean isReleased()
	{
		return released;
	}
}
