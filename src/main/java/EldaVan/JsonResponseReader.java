/*
 * Turns one JSON reply into result rows. For each repeat path, read collects the column-map paths
 * below it, relative to it, and maps each column name to its position. readRow then adds the row
 * object's unmapped members when allowed, fetches every value through find and textOf, and hands
 * the filled current record to the listener or commits it. The paths list and name map are shared
 * by all rows under one repeat path, so members found in earlier rows stay as columns for later
 * ones.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.google.gson.JsonElement;

/**
 * Reads the rows of a JSON reply into a result buffer. Paths start at the document, named "json"
 * (as in "json/_embedded/users"). Each repeat path leads to the rows: the items of an array, or one
 * object. A row holds the values at the paths of the column map below the repeat path, named by
 * their column, and, unless unmapped members are skipped, each other member of the row object,
 * named by its path below it ("created_at"): a text, a number or word as written, null, or the
 * JSON text of an object or array. The rows of one reply share the map from name to position. Each row
 * goes to the row listener, which commits it. In strict mode a repeat path the reply lacks is an
 * error. Unless it reads a single page, the reader keeps the text at the next-link path.
 */
public class JsonResponseReader
{
	private final ResultBuffer buffer;
	private ReaderMode mode = ReaderMode.JSON;
	private String nextLinkPath;
	private boolean singlePage = true;
	/**
	 * Keys are full paths such as "json/_embedded/users/id"; values are the column names those
	 * paths fill.
	 */
	private Hashtable columnMap = new Hashtable();
	private boolean skipUnmapped;
	private boolean strict = true;
	private RowListener listener;
	/**
	 * Entries are read through toString, so any object that prints as a path works.
	 */
	private List repeatPaths = new ArrayList();
	/**
	 * Replaced on every read, and null when single-page reading is on or no link path is set.
	 */
	private String nextLink;

	public JsonResponseReader(ResultBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void setMode(ReaderMode mode)
	{
		this.mode = mode;
	}

	/**
	 * The path of the next page's link, as "/json/_links/next/href".
	 */
	public void setNextLinkPath(String path)
	{
		this.nextLinkPath = path;
	}

	public void setSinglePage(boolean singlePage)
	{
		this.singlePage = singlePage;
	}

	/**
	 * The paths to read ("json/_embedded/users/id"), each with the column it fills.
	 */
	public void setColumnMap(Hashtable columnMap)
	{
		this.columnMap = columnMap;
	}

	public void setSkipUnmapped(boolean skipUnmapped)
	{
		this.skipUnmapped = skipUnmapped;
	}

	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public void setRowListener(RowListener listener)
	{
		this.listener = listener;
	}

	public void setRepeatPaths(List repeatPaths)
	{
		this.repeatPaths = repeatPaths;
	}

	/**
	 * The text at the next-link path of the last reply read, or null.
	 */
	public String getNextLink()
	{
		return nextLink;
	}

	/**
	 * Reads the rows of a reply (a JSON document).
	 */
	public void read(JsonElement document) throws ConfigException
	{
		if (mode != ReaderMode.JSON)
		{
			throw SqlException.create(ErrorCategory.DATA_SOURCE, "The reply format [{0}] cannot be read.", mode);
		}
		// Leading slashes are stripped because find expects "json" as the first step:
		// "/json/_links/next/href" becomes "json/_links/next/href".
		nextLink = singlePage || nextLinkPath == null ? null : textOf(find(document, nextLinkPath.replaceAll("^/+", "")));
		for (Object repeatPath : repeatPaths)
		{
			String path = repeatPath.toString();
			JsonElement rows = find(document, path);
			// Both a missing path and a JSON null count as no rows.
			if (rows == null || rows.isJsonNull())
			{
				if (strict)
				{
					throw SqlException.create(ErrorCategory.DATA_SOURCE, "The reply has no rows at [{0}].", path);
				}
				continue;
			}
			List<String> paths = new ArrayList<String>();
			for (Object mapped : columnMap.keySet())
			{
				// With repeat path "json/_embedded/users", the mapped path
				// "json/_embedded/users/id" becomes "id", and mapped paths outside it are ignored;
				// the order follows the Hashtable's key order, which is unspecified.
				if (mapped.toString().startsWith(path + "/"))
				{
					paths.add(mapped.toString().substring(path.length() + 1));
				}
			}
			HashMap<String, Integer> names = new HashMap<String, Integer>();
			for (int i = 0; i < paths.size(); i++)
			{
				// Each column name points to the position of its path, e.g. "UserId" to 0 when
				// "id" is first in paths.
				names.put(String.valueOf(columnMap.get(path + "/" + paths.get(i))), i);
			}
			// A string, number or boolean at the repeat path yields no rows and no error.
			if (rows.isJsonArray())
			{
				for (JsonElement row : rows.getAsJsonArray())
				{
					readRow(row, paths, names);
				}
			}
			else if (rows.isJsonObject())
			{
				readRow(rows, paths, names);
			}
		}
	}

	/**
	 * Reads the values at the paths into the buffer's current record, with the names (which the
	 * row listener may change) of their positions.
	 */
	private void readRow(JsonElement row, List<String> paths, HashMap<String, Integer> names) throws ConfigException
	{
		// Unmapped members are appended to the shared paths and names. A member first seen in the
		// third row becomes a column from then on, and later rows that lack it get null there.
		// Only top-level members are compared, so one already covered by a nested mapped path like
		// "a/b" is still added as "a".
		if (!skipUnmapped && row.isJsonObject())
		{
			for (String member : row.getAsJsonObject().keySet())
			{
				if (!paths.contains(member))
				{
					names.put(member, paths.size());
					paths.add(member);
				}
			}
		}
		Vector<String> values = new Vector<String>();
		for (String name : paths)
		{
			// The "json/" prefix is needed because find skips the first step; a value that is
			// absent or null becomes null.
			values.add(textOf(find(row, "json/" + name)));
		}
		RecordStore record = buffer.getCurrentRecord();
		record.setFlag(true);
		// The flag, name map and values are set before the listener runs, so the listener sees the
		// complete row.
		record.setMap(names);
		record.setList(values);
		if (listener != null)
		{
			// The listener is then responsible for committing; without one, each row is committed
			// at once.
			listener.onRow(buffer);
		}
		else
		{
			buffer.commitRow();
		}
	}

	/**
	 * The element at a path that starts with "json" (the element itself), or null.
	 */
	private static JsonElement find(JsonElement element, String path)
	{
		// A member named with a slash, as the report column "Transfer Out (Yes/No)", is found whole.
		String member = path.substring(path.indexOf('/') + 1);
		// The whole remainder after the first '/' is tried as one member name first: for
		// "json/Transfer Out (Yes/No)" it finds that member before splitting. A path without '/'
		// is never taken here and returns the element itself.
		if (path.indexOf('/') > 0 && element.isJsonObject() && element.getAsJsonObject().has(member))
		{
			return element.getAsJsonObject().get(member);
		}
		String[] steps = path.split("/");
		for (int i = 1; i < steps.length && element != null; i++)
		{
			// Steps only go through objects, so any array or primitive on the way gives null.
			element = element.isJsonObject() ? element.getAsJsonObject().get(steps[i]) : null;
		}
		return element;
	}

	private static String textOf(JsonElement value)
	{
		// Numbers and booleans come back as written ("12", "true"); objects and arrays come back
		// as their JSON text.
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}
}
