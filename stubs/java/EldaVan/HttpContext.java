package EldaVan;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Stand-in for the request context of the rsb script engine, which can't be had here: only the
 * members the feed loader and the response writers use. Rows added go to {@code rows} (as copies),
 * records and collections are looked up in {@code items}, and the response goes to {@code output}.
 */
public class HttpContext
{
	/** Feeds kept in memory: URL to a Vector of rows, the first being the summary. */
	public Hashtable memoryFeeds = new Hashtable();
	public Stack pathStack = new Stack();
	public Hashtable items = new Hashtable();
	public Vector rows = new Vector();
	public OutputStream output;
	/** The comma-separated output options of the request. */
	public String options = "";
	private final ResultRow summary = new ResultRow();
	private final ResultRow row = new ResultRow();

	public ResultRow getSummaryRow()
	{
		return summary;
	}

	public ResultRow getRow()
	{
		return row;
	}

	public void addRow(ResultRow added)
	{
		ResultRow copy = new ResultRow();
		copy.copyFrom(added, true);
		rows.add(copy);
	}

	public ResultRow getRecord(String name)
	{
		return (ResultRow) items.get(name);
	}

	public ResultRow getCollection(String name)
	{
		return (ResultRow) items.get(name);
	}
}
