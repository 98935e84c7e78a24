/*
 * Container for a row's values and its name-to-position map. ResultRow, RowFilter and
 * RowRecordStore read and change the map and the values Vector through these getters, which return
 * the objects held here.
 */
package EldaVan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * The values of one row, with the index of each column name (lower case) in them. The row may be
 * marked changed, and may keep the values it had before the change.
 */
public class RowData
{
	private final boolean changed;
	private final HashMap columnIndex;
	private final Vector values;
	private final Vector original;

	public RowData(boolean changed, HashMap columnIndex, Vector values, Vector original)
	{
		this.changed = changed;
		this.columnIndex = columnIndex;
		this.values = values;
		this.original = original;
	}

	/**
	 * A row of values without column names.
	 */
	public RowData(Object[] values)
	{
		// The array's elements are copied into a new Vector, so later changes to the array don't
		// reach the row.
		this(false, new HashMap(), new Vector<Object>(Arrays.asList(values)), null);
	}

	public boolean isChanged()
	{
		return changed;
	}

	public HashMap getColumnIndex()
	{
		return columnIndex;
	}

	public Vector getValues()
	{
		return values;
	}

	/**
	 * The values before the change, or null.
	 */
	public Vector getOriginal()
	{
		return original;
	}

	/**
	 * Replaces the values of the row with the given ones.
	 */
	public void setValues(Vector newValues)
	{
		// The identity check is needed: clearing the very Vector passed in would empty it before
		// addAll, and every value would be lost.
		if (newValues != values)
		{
			values.clear();
			values.addAll(newValues);
		}
	}
}
