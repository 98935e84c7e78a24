/*
 * Wraps the values of one row so an external sort can serialize the row into a run file and pick
 * out key values by column position.
 */
package EldaVan;

import java.io.Serializable;

/**
 * A row being sorted: its values, among them the sort keys.
 */
class SortRow implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object[] values;

	SortRow(Object[] values)
	{
		// The array is kept as given, not copied. Every value in it must be Serializable, or
		// writing the row to a run fails.
		this.values = values;
	}

	Object[] getValues()
	{
		return values;
	}

	/**
	 * The values at the positions, in order.
	 */
	Object[] keys(int[] columnIndexes)
	{
		Object[] keys = new Object[columnIndexes.length];
		for (int i = 0; i < keys.length; i++)
		{
			// Example: for columns {2, 0} of the row {a, b, c} the keys are {c, a}. An index past
			// the row's length throws ArrayIndexOutOfBoundsException.
			keys[i] = values[columnIndexes[i]];
		}
		return keys;
	}
}
