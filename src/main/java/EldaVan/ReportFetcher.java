package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Fetches rows by submitting report jobs, polling them for completion and reading their results.
 */
public class ReportFetcher implements ResultWriter, RowListener
{
	/**
	 * Written by onRow while a ResponseParser parses. Cleared before each post, so an empty
	 * value afterwards means the reply carried no job id.
	 */
	private String m_reportId = "";
	/**
	 * Status of the report being polled, written by onRow.
	 */
	private String m_reportStatus = "";
	
	@Override
	public void execute(ConnectionSettings settings, SqlParser parser, PendingResult response) throws ConfigException
	{
		ResultBuffer conn = response.getBuffer();
		
		int actualPageSize = getPageSize(settings);
		
		String objName = parser.getStatement().getTableName();
		TypeMap typeMap = ValueEncoder.getTypeMap(settings, objName);
		TableMetadata types = ValueEncoder.getMetadata(settings, objName, true);
		
		String uriBase = RestClient.getBaseUrl(settings.getString("Region"));

		// reuse the job set of an earlier page, if any
		ReportJobSet jobSet = (ReportJobSet) conn.getAttribute("iterator");
		if (jobSet == null)
		{			
			jobSet = createReportJob(settings, parser, types, typeMap, uriBase);
			// Kept in the query state so each later page call resumes the same reports and
			// position instead of submitting new ones.
			conn.register("iterator", jobSet);
		}
		else if (StringUtils.isNullOrEmpty(conn.getState().get("rows@next"))) 
		{
			// an existing job set without a page token returns nothing more
			return;
		}

		fetchRows(conn, jobSet, actualPageSize, settings, types, parser, typeMap);
	}

	/**
	 * Creates a report job set.
	 * @param settings adapter connection settings object.
	 * @param sql request object.
	 * @param types table definition.
	 * @param typeMap type map.
	 * @param uriBase base URI for report components.
	 * @return a newly constructed job set.
	 */
	private ReportJobSet createReportJob(ConnectionSettings settings, SqlParser sql, TableMetadata types, TypeMap typeMap, String uriBase)
			throws ConfigException 
	{
		ReportQuery rQuery = buildReportQuery(settings, sql, types, typeMap); 
		String jobGuid = uriBase + rQuery.jobPath();
		String reportFilePath = uriBase + StringUtils.orDefault(types.getProperty("other:reportfilepath"), "");
		
		// longest time span covered by one report: one day in mock mode, 31 days otherwise
		long maxInterval = ValueEncoder.isMockMode(settings) ? 24 * 3600 : 31 * 24 * 3600;
		// Each interval gets its own request body and report. The limit is 2,678,400 seconds for
		// 31 days, or 86,400 for one day.
		List<TimeRange> reportIntervals = TimeRange.split(rQuery.startTime(), rQuery.endTime(), maxInterval);

		List<String> requestUris = new ArrayList<String>();
		for (TimeRange interval : reportIntervals) 
			requestUris.add(rQuery.buildRequestBody(interval.start, interval.end));
		
		int reportTimeout = settings.getInt("ReportQueryTimeout", -1);
		
		return new ReportJobSet(settings, jobGuid, reportFilePath, requestUris, reportTimeout);
	}

	/**
	 * Fetches data for request items, alternately polling for report completion and fetching report data.
	 * @param conn base data source connection.
	 * @param jobSet job set for this request.
	 * @param pageSize desired number of rows to fetch.
	 * @param settings adapter connection settings object.
	 * @param types table definition.
	 * @param sql request object.
	 * @param typeMap type map.
	 */
	private void fetchRows(ResultBuffer conn, ReportJobSet jobSet, int pageSize, ConnectionSettings settings,
			TableMetadata types, SqlParser sql, TypeMap typeMap) throws ConfigException 
	{
		// Emits at most pageSize rows. Only a full page gets the rows@next marker, so a page that
		// ends short carries no marker.
		int fetchedRows = 0;
		while (fetchedRows < pageSize)
		{
			// get current report fetch job
			FetchJob fetchJob = jobSet.currentJob();
			
			if (fetchJob != null && fetchJob.hasRow())
			{
				RecordStore row = fetchJob.currentRow();

				//on the last row to fetch, add the 'next' value for pagination
				if (++fetchedRows == pageSize)
					row.setValue("rows@next", StringUtils.pageMarker());

				fetchJob.emitRow(conn); 
			}
			else if (!jobSet.hasNext())
			{
				// no more jobs to process
				break;
			}
			else 
			{
				// Reached when there is no current job or it has no rows left. It opens the next
				// report, and the loop then reads from it.
				advanceJob(conn, jobSet, settings, types, sql, typeMap, pageSize);
			}
		}
	}
	
	/**
	 * Moves to the next job.
	 * @param conn base data source connection.
	 * @param jobSet job set for this request.
	 * @param settings adapter connection settings object.
	 * @param types table definition.
	 * @param sql request object.
	 * @param typeMap type map.
	 * @param pageSize desired number of rows to fetch.
	 */
	private void advanceJob(ResultBuffer conn, ReportJobSet jobSet, ConnectionSettings settings, TableMetadata types, 
			SqlParser sql, TypeMap typeMap, int pageSize) throws ConfigException 
	{
		// Checked before any submit or poll, so an expired job set makes no further requests.
		jobSet.checkTimeout();
		
		// set up next fetch job for the next report file
		int pageIndex = jobSet.currentIndex() + 1;
		
		// submit more report jobs when the next index has none yet
		if (pageIndex >= jobSet.submittedCount())
			fillPageBuffer(settings, jobSet, conn); // sets jobs' report IDs

		String curJobFile = jobSet.reportId(pageIndex);
		// Reset so a DONE left over from the previous report does not end pollReportStatus before
		// this report is checked.
		m_reportStatus = "";
		
		// waits until the report is complete
		pollReportStatus(
			settings, jobSet.basePath() + '/' + curJobFile, conn, jobSet);

		// set up next fetch job.
		String fetchUri = jobSet.resultUri(pageIndex);	
		// The result is fetched only after polling has seen DONE for this report.
		FetchJob newFetchJob = submitPageRequest(conn, settings, fetchUri, types, sql, typeMap, pageSize);
		jobSet.setJob(pageIndex, newFetchJob);
	}

	/**
	 * Submits the next batch of report jobs.
	 * @param settings adapter connection settings object.
	 * @param jobSet job set for this request.
	 * @param conn base data source connection.
	 */
	private void fillPageBuffer(ConnectionSettings settings, ReportJobSet jobSet, ResultBuffer conn) throws ConfigException 
	{
		// Submits at most MaxBatchReportJobs requests beyond those already submitted. For example,
		// with 12 requests, 10 submitted and a batch size of 5, only indices 10 and 11 are posted.
		int maxReportJobs = getMaxBatchJobs(settings);
		int firstJob = jobSet.submittedCount();
		int lastJob = Math.min(
			firstJob + maxReportJobs, 
			jobSet.requestCount());

		// submit the jobs one after another.
		for (int i = firstJob; i < lastJob; i++)
		{
			// record the report ID.
			m_reportId = "";
			// m_reportId was cleared just above, so postReport fails rather than recording the
			// previous job's id.
			postReport(
				settings, jobSet.basePath(), jobSet.requestBody(i), conn);
			jobSet.setReportId(i, m_reportId);
		}
	}

	/**
	 * Submits the page request.
	 * @param conn base data source connection.
	 * @param settings adapter connection settings object.
	 * @param fetchUri URI to obtain report page.
	 * @param types table definition.
	 * @param sql request object.
	 * @param typeMap type map.
	 * @param pageSize desired number of rows to fetch.
	 * @return the fetch job.
	 */
	private FetchJob submitPageRequest(ResultBuffer conn, ConnectionSettings settings, String fetchUri, TableMetadata types, 
			SqlParser sql, TypeMap typeMap, int pageSize) throws ConfigException 
	{
		// start a new fetch job for this particular page.
		FetchJob job = new FetchJob(
			new ReportFileReader(settings, fetchUri, types, sql, typeMap));

		job.setRowLimit(-1); 
		// Buffers up to five pages of rows, for example 50,000 rows with the default page size of
		// 10,000.
		job.setBufferSize(5 * pageSize);
		job.setConcurrency(1);
		
		return job;
	}

	/**
	 * gets the page-size (rows) for this job.
	 * @param settings adapter connection settings.
	 * @return page-size in rows.
	 */
	private static int getPageSize(ConnectionSettings settings)
	{
		// A missing, zero or negative PageSize falls back to 10,000.
		int actualPageSize = settings.getInt("PageSize", 10000);
		if (actualPageSize <= 0) actualPageSize = 10000;
		return actualPageSize;
	}

	/**
	 * gets the maximum number of report jobs to submit at once.
	 * @param settings adapter connection settings.
	 * @return maximum number of jobs to submit.
	 */
	private static int getMaxBatchJobs(ConnectionSettings settings)
	{
		// Values below 1 fall back to 5, so each batch submits at least one job.
		int maxJobs = settings.getInt("MaxBatchReportJobs", 5);
		if (maxJobs < 1) maxJobs = 5;
		return maxJobs;
	}

	// submit a report job and record the report id.
	private void postReport(ConnectionSettings settings, String baseUri, String operation, ResultBuffer conn)
			throws ConfigException 
	{
		RestRequest request = RestClient.createRequest(settings, baseUri, "application/json");
		
		JsonResponseReader reader = createResponseReader(conn);
		
		request.setMethod("POST", operation);
		ResponseParser call = new ResponseParser(request, reader);
		call.parse();
		
		// onRow sets m_reportId during parse. An empty value means the reply had no
		// json/job/id.
		if (StringUtils.isNullOrEmpty(m_reportId))
			throw ErrorFactory.create(327685, "Failed to retrieve report {0}.", "ID");
	}

	/*
	 * poll the report until it is complete.
	 */
	private void pollReportStatus(ConnectionSettings settings, String uri, 
		ResultBuffer conn, ReportJobSet jobSet) throws ConfigException 
	{
		// Ends only when the status is DONE or an exception leaves the loop. checkTimeout runs on
		// every pass.
		while (!StringUtils.isEqual(m_reportStatus, "DONE"))
		{
			jobSet.checkTimeout();

			// check for completed status
			RestRequest request = RestClient.createRequest(settings, uri, "application/json");
			// Redirects are not followed, so a 303 reply's own body is read instead of a request
			// to another location.
			request.setRedirectLimit(0);

			JsonResponseReader reader = createResponseReader(conn);
			
			ResponseParser call = new ResponseParser(
				request, reader);
			try
			{
				call.parse();
			}
			catch (ConfigException ce)
			{
				// a 303 response is not an error here
				if (request == null || request.getStatus() != 303)
					throw ce;
			}

			// A reply that set no status fails here instead of being polled again.
			if (StringUtils.isNullOrEmpty(m_reportStatus))
				throw ErrorFactory.create(327685, "Failed to retrieve report {0}.", "status");

			// wait before polling again (ReportPollingInterval, default 5 seconds), except in mock mode.
			if (!StringUtils.isEqual(m_reportStatus, "DONE") && !ValueEncoder.isMockMode(settings))
			{
				try
				{
					// The setting is in seconds, so the default of 5 waits 5,000 ms. An interrupt
					// is logged and polling continues.
					Thread.sleep(settings.getInt("ReportPollingInterval", 5) * 1000);
				}
				catch (InterruptedException e)
				{
					settings.log(1, LogCategory.ERROR, StringUtils.exceptionMessage(e));
				}
			}
		}
	}

	/**
	 * returns a report query built with the correct settings.
	 * @param settings
	 * @param sql
	 * @param types
	 * @param typeMap
	 * @return the built query.
	 * @throws ConfigException
	 */
	private ReportQuery buildReportQuery(Settings settings, SqlParser sql, TableMetadata types, TypeMap typeMap) 
			throws ConfigException 
	{
		ReportQuery rQuery = new ReportQuery(sql.getStatement(), typeMap);
		rQuery.setMetadata(types);
		rQuery.setSettings(settings);
		rQuery.setAction(CrudAction.SELECT);
		rQuery.build();
		
		return rQuery;
	}
	
	/**
	 * Creates a new request settings object
	 * @param conn
	 * @return the request settings
	 */
	private JsonResponseReader createResponseReader(ResultBuffer conn) throws ConfigException {
		
		ArrayList<String> responseGroups = new ArrayList<String>();
		responseGroups.add("json");
		
		// map the JSON paths to the fields read back in onRow.
		java.util.Hashtable<String, String> heirarchy =
			new java.util.Hashtable<String, String>();
		// These two paths are the only values the reader receives, because mapped-only is set and
		// auto-detect is off.
		heirarchy.put("json/job/id", "reportId");
		heirarchy.put("json/job/status", "reportStatus");
		
		JsonResponseReader reader = new JsonResponseReader(conn);
		reader.setMode(ReaderMode.JSON); 
		reader.setColumnMap(heirarchy);
		reader.setSkipUnmapped(true);
		reader.setStrict(false);
		// Makes onRow run for each parsed row. This is how postReport and pollReportStatus
		// receive the id and status.
		reader.setRowListener(this);
		reader.setRepeatPaths(responseGroups);
		return reader;
	}

	@Override
	public void onRow(ResultBuffer conn) throws ConfigException
	{
		// Both fields are overwritten on every row and become null when the row lacks them.
		RecordStore row = conn.getCurrentRecord();
		// read both the report id and status from the current row.
		m_reportId = StringUtils.orDefault(row.getValue("reportId"), null);
		m_reportStatus = StringUtils.orDefault(row.getValue("reportStatus"), null);
	}
}
