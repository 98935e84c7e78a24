/*
 * Tracks a query split into several report jobs. The bodies are fixed at construction, report ids
 * are recorded as jobs are posted, and setJob advances the current report together with its fetch
 * job. Callers use hasNext to move on, resultUri to locate a posted report's file, and
 * checkTimeout to stop once the set has run too long since it was built.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The report jobs of one query: the body of each job to post, the report ids of those posted, and
 * the fetch job reading the file of the current report. With a timeout above 0 (seconds, from
 * ReportQueryTimeout), the set may not run longer.
 */
public class ReportJobSet
{
	private final String basePath;
	private final String filePath;
	private final List<String> bodies;
	private final List<String> reportIds = new ArrayList<String>();
	private final int timeout;
	/**
	 * The clock starts when the set is built, not when the first job is posted.
	 */
	private final long started = System.currentTimeMillis();
	private int current = -1;
	private FetchJob job;

	public ReportJobSet(ConnectionSettings settings, String basePath, String filePath, List<String> bodies, int timeout)
	{
		this.basePath = basePath;
		this.filePath = filePath;
		this.bodies = bodies;
		this.timeout = timeout;
	}

	/**
	 * The fetch job of the current report, or null before the first.
	 */
	public FetchJob currentJob()
	{
		return job;
	}

	/**
	 * Whether a report is left after the current one.
	 */
	public boolean hasNext()
	{
		// With three bodies: at -1, 0 < 3 is true; at index 2, 3 < 3 is false.
		return current + 1 < bodies.size();
	}

	public void checkTimeout() throws ConfigException
	{
		// The multiplication is done in long; with a timeout of 60, anything over 60000 ms elapsed
		// throws.
		if (timeout > 0 && System.currentTimeMillis() - started > timeout * 1000L)
		{
			throw SqlException.create(ErrorCategory.DATA_SOURCE, "The report query ran longer than ReportQueryTimeout ({0} seconds).", timeout);
		}
	}

	/**
	 * The index of the current report, -1 before the first.
	 */
	public int currentIndex()
	{
		return current;
	}

	public int submittedCount()
	{
		return reportIds.size();
	}

	public String reportId(int index)
	{
		// Valid only for indexes below submittedCount.
		return reportIds.get(index);
	}

	/**
	 * The path the jobs are posted to; a job's status is at its report id below it.
	 */
	public String basePath()
	{
		return basePath;
	}

	/**
	 * The path of the file of a report.
	 */
	public String resultUri(int index)
	{
		// Every "{reportId}" placeholder in the file path is replaced by the id posted at that
		// index.
		return filePath.replace("{reportId}", reportId(index));
	}

	/**
	 * Makes the report of the index, read by the fetch job, the current one.
	 */
	public void setJob(int index, FetchJob job)
	{
		this.current = index;
		this.job = job;
	}

	public int requestCount()
	{
		return bodies.size();
	}

	public String requestBody(int index)
	{
		return bodies.get(index);
	}

	/**
	 * Records the report id of the job posted next, of the index.
	 */
	public void setReportId(int index, String id)
	{
		// add inserts at the index, so the index may be at most submittedCount, and ids have to be
		// recorded in posting order from 0.
		reportIds.add(index, id);
	}
}
