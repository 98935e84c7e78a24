/*
 * Merges the parts with appendDistinct, then, when there are no key positions, drops later rows
 * whose values all equal those of an earlier row. The result is kept in buffer and returned.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the rows of all statements into a buffer before merging them, for a table the running query
 * reads more than once: the merged rows are kept, merged by key as DefaultMerge does, or each row
 * once by all its values when there is no key.
 */
public class BufferedMerge extends MergeStrategy
{
	private List<Object[]> buffer;

	public BufferedMerge(MergeOptions options)
	{
		super(options);
	}

	@Override
	public List<Object[]> merge(List<List<Object[]>> parts) throws Exception
	{
		List<Object[]> rows = appendDistinct(parts);
		if (options.getKeyPositions().isEmpty())
		{
			Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
			List<Object[]> distinct = new ArrayList<Object[]>();
			for (Object[] row : rows)
			{
				// The set keeps the first row of each set of equal values, so rows keep their
				// order of first appearance.
				if (seen.add(asList(row)))
				{
					distinct.add(row);
				}
			}
			rows = distinct;
		}
		// Each merge replaces the buffer, and the same list is the one returned.
		buffer = rows;
		return rows;
	}

	/**
	 * The rows of the last merge, or null before one.
	 */
	public List<Object[]> getBuffer()
	{
		return buffer;
	}
}
