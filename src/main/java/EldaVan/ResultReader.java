/*
 * Drives the paged reading of a REST table; the caller loops on hasNext and fetchRows. Each fetch
 * clears the shared ResultBuffer, runs the writer that the table's other:isreport property picks
 * over a PendingResult of that buffer, and copies out the page's rows. The page token links the
 * fetches. fetchRows consumes it into the buffer state under rows@next. A new token, set by the
 * writer through setPageToken or found on the last row, keeps the loop going.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a query on a REST table page by page: each fetch runs a PagedResultWriter (a
 * ReportFetcher for a report) for the page the page token names ("CLIENTPAGE=<page>:<size>", or a
 * page number as it is) and returns that page's rows. The writer asks for the next page through the
 * page provider registered in the buffer (providers), a report by a marked last row; without such a
 * request the reading ends.
 */
public class ResultReader
{
	private static final String CLIENT_PAGE = "CLIENTPAGE=";

	/**
	 * How the driver sizes the pages itself; null, since the API pages the results.
	 */
	protected PageSettings pageSettings;
	/**
	 * The buffer the rows are read into; it also holds the objects the writer looks up by name,
	 * such as the page provider.
	 */
	protected final ResultBuffer providers = new ResultBuffer();
	/**
	 * A failed fetch is not tried again.
	 */
	protected boolean retryable;
	protected final Query query;
	private final ConnectionSettings connection;
	private String pageToken;
	private boolean started;
	private List<RecordStore> currentRows = new ArrayList<RecordStore>();

	public ResultReader(ConnectionSettings connection, Query query)
	{
		this.connection = connection;
		this.query = query;
	}

	public void setPageToken(String token)
	{
		pageToken = token;
	}

	/**
	 * True while a page is left to read: the first, or one the writer asked for.
	 */
	public boolean hasNext()
	{
		return !started || pageToken != null;
	}

	public String getCursor()
	{
		return pageToken;
	}

	/**
	 * Reads the next page and returns its rows.
	 */
	public List<RecordStore> fetchRows() throws ConfigException
	{
		String token = pageToken;
		// The token is cleared before the writer runs, so reading ends unless the writer sets a
		// new one or the last row carries one.
		pageToken = null;
		started = true;
		if (token != null)
		{
			String page = token.startsWith(CLIENT_PAGE) ? token.substring(CLIENT_PAGE.length()) : token;
			// Example: "CLIENTPAGE=3:100" stores "3" as rows@next, and a plain token "7" is stored
			// as it is.
			providers.getState().put("rows@next", page.indexOf(':') < 0 ? page : page.substring(0, page.indexOf(':')));
		}
		providers.getRows().clear();
		TableMetadata table = ValueEncoder.getMetadata(connection, query.getParser().getStatement().getTableName(), true);
		(StringUtils.toBoolean(table.getProperty("other:isreport"), false) ? new ReportFetcher() : new PagedResultWriter())
			.execute(connection, query.getParser(), new PendingResult(providers));
		// The rows are copied because the buffer's list is cleared on the next fetch and on close.
		currentRows = new ArrayList<RecordStore>(providers.getRows());
		// A report marks the last row of a full page: its page token asks for the rows after it.
		String next = currentRows.isEmpty() ? null : currentRows.get(currentRows.size() - 1).getValue("rows@next");
		// A token on the last row overrides one the writer set through setPageToken; otherwise the
		// writer's token stays.
		pageToken = next != null ? next : pageToken;
		return currentRows;
	}

	public List<RecordStore> getCurrentRows()
	{
		return currentRows;
	}

	/**
	 * The columns of the query's table.
	 */
	public TypeMap getTypeMap() throws ConfigException
	{
		return ValueEncoder.getTypeMap(connection, query.getParser().getStatement().getTableName());
	}

	public void close()
	{
		pageToken = null;
		providers.getRows().clear();
	}
}
