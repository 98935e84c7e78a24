/*
 * Keeps a named row whose values live in a RowData: a map from column name to position, and a
 * values Vector that runs parallel to it. Lookups go through indexOf, which tries the exact name
 * first and then its lower-case form. put either appends a new name at the end of the values or
 * overwrites the value in place. getNames rebuilds the column order from the map, and clear,
 * copyFrom and the getters all work through these two structures, so the map and the values must
 * stay in step.
 */
package EldaVan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * A row of a result with the name of what it belongs to (empty when it needs none).
 */
public class ResultRow
{
	private final String name;
	private final RowData data;

	public ResultRow(String name, RowData data)
	{
		this.name = name;
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public RowData getData()
	{
		return data;
	}

	/**
	 * An empty row without a name. A row is also read and written as a record: a name holds one
	 * value, or a Vector of several.
	 */
	public ResultRow()
	{
		this("", new RowData(false, new HashMap(), new Vector(), null));
	}

	/**
	 * The exact name is tried first, and the lower-cased name only when that misses. So a key
	 * stored in mixed case is found only by its exact spelling, and a null name skips the
	 * fallback.
	 */
	private Integer indexOf(String name)
	{
		Object index = data.getColumnIndex().get(name);
		return (Integer) (index == null && name != null ? data.getColumnIndex().get(name.toLowerCase()) : index);
	}

	private void put(String name, Object value)
	{
		Integer index = indexOf(name);
		if (index == null)
		{
			// The new position is the size taken before the add, which keeps map and values
			// aligned: with 3 values, the name maps to 3 and its value lands at index 3.
			data.getColumnIndex().put(name, data.getValues().size());
			data.getValues().add(value);
		}
		else
		{
			data.getValues().set(index, value);
		}
	}

	/**
	 * The names matching the pattern ('*' and '?' wildcards, null for all) in the row's order, or
	 * sorted.
	 */
	public Vector getNames(String pattern, boolean sorted)
	{
		// The map's positions index this array, so names come out in column order. A slot that no
		// name maps to stays null and is skipped below.
		String[] names = new String[data.getValues().size()];
		for (Object name : data.getColumnIndex().keySet())
		{
			names[(Integer) data.getColumnIndex().get(name)] = (String) name;
		}
		Vector result = new Vector();
		for (String name : names)
		{
			if (name != null && TextUtil.matches(name, pattern))
			{
				result.add(name);
			}
		}
		if (sorted)
		{
			Collections.sort(result);
		}
		return result;
	}

	/**
	 * The values under the name, as text when asText is set; null when the row has no such name.
	 */
	public Vector getValues(String name, boolean asText)
	{
		Integer index = indexOf(name);
		if (index == null)
		{
			return null;
		}
		Object value = data.getValues().get(index);
		// The result is always a new Vector, so changing it does not change the row. A single
		// value becomes a one-element list.
		Vector result = value instanceof Vector ? new Vector((Vector) value) : new Vector(Collections.singletonList(value));
		for (int i = 0; asText && i < result.size(); i++)
		{
			result.set(i, result.get(i) == null ? null : result.get(i).toString());
		}
		return result;
	}

	/**
	 * The first value under the name as text, or null.
	 */
	public String getValue(String name)
	{
		Vector values = getValues(name, true);
		return values == null || values.isEmpty() ? null : (String) values.get(0);
	}

	/**
	 * Sets the one value of the name, adding the name when the row lacks it.
	 */
	public void set(String name, String value)
	{
		put(name, value);
	}

	/**
	 * Adds the names and values of another row; with copy set, lists of several values are copied
	 * rather than shared.
	 */
	public void copyFrom(ResultRow other, boolean copy)
	{
		for (Object name : other.getNames(null, false))
		{
			// Reads other's stored object directly rather than through getValues, so a Vector of
			// several values keeps its shape instead of being turned into text.
			Object value = other.data.getValues().get(other.indexOf((String) name));
			put((String) name, copy && value instanceof Vector ? new Vector((Vector) value) : value);
		}
	}

	/**
	 * Removes the names matching the pattern ('*' for all) with their values.
	 */
	public void clear(String pattern)
	{
		// Kept entries go to a scratch row first, because clearing the map and values in place
		// would lose them. They are then put back in their old order, so the remaining names get
		// new positions with no gaps.
		ResultRow kept = new ResultRow();
		for (Object name : getNames(null, false))
		{
			if (!TextUtil.matches((String) name, pattern))
			{
				kept.put((String) name, data.getValues().get(indexOf((String) name)));
			}
		}
		data.getColumnIndex().clear();
		data.getValues().clear();
		copyFrom(kept, false);
	}
}
