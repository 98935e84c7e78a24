/*
 * Base for strategies that turn per-statement row lists into one list of table rows. Subclasses
 * implement merge and can use keyOf to build a row's key from the options' positions, and
 * appendDistinct to drop rows whose key was already seen.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges the rows of the statements a table is read with into the rows of the table. The rows are
 * joined rows, with the table's values at their positions.
 */
public abstract class MergeStrategy
{
	protected final MergeOptions options;

	protected MergeStrategy(MergeOptions options)
	{
		this.options = options;
	}

	/**
	 * The rows of the table from the rows of each statement, in statement order.
	 */
	public abstract List<Object[]> merge(List<List<Object[]>> parts) throws Exception;

	/**
	 * The key of a row, or null when the options give no key positions.
	 */
	protected List<Object> keyOf(Object[] row)
	{
		if (options.getKeyPositions().isEmpty())
		{
			return null;
		}
		List<Object> key = new ArrayList<Object>();
		for (Integer position : options.getKeyPositions())
		{
			// Positions [1, 3] take the row's first and third values.
			key.add(new RowContext(row).getValue(position.intValue()));
		}
		return key;
	}

	/**
	 * The rows in order, leaving out a row whose key an earlier statement's rows had; rows of one
	 * statement with equal keys all stay, as ResultPager keeps repeats within one page.
	 */
	protected List<Object[]> appendDistinct(List<List<Object[]>> parts)
	{
		List<Object[]> result = new ArrayList<Object[]>();
		Set<List<Object>> seen = new HashSet<List<Object>>();
		for (List<Object[]> part : parts)
		{
			Set<List<Object>> keys = new HashSet<List<Object>>();
			for (Object[] row : part)
			{
				List<Object> key = keyOf(row);
				if (key == null || !seen.contains(key))
				{
					result.add(row);
					keys.add(key);
				}
			}
			// Keys join seen only after the whole part, so repeats inside one part stay: parts
			// with keys [1, 1, 2] and [2, 3] give 1, 1, 2, 3.
			seen.addAll(keys);
		}
		return result;
	}

	static List<Object> asList(Object[] row)
	{
		// A fixed-size list backed by the row array.
		return Arrays.asList(row);
	}
}
