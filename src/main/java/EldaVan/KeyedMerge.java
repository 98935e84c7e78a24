/*
 * K-way merge of row lists that are each sorted by the key columns. Each round picks the part
 * whose next row has the smallest key, and that row is dropped when its key equals the last row
 * kept.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges statements whose rows come ordered by the sort keys of the table into one list in that
 * order; rows with equal keys from different statements are one record, and the first is kept.
 */
public class KeyedMerge extends MergeStrategy
{
	private final List<ResultColumn> keys;

	public KeyedMerge(List<ResultColumn> keys, MergeOptions options)
	{
		super(options);
		this.keys = keys;
	}

	@Override
	public List<Object[]> merge(List<List<Object[]>> parts) throws Exception
	{
		TypeConverter converter = new TypeConverter();
		List<Object[]> result = new ArrayList<Object[]>();
		// One read cursor per part; a part is exhausted when its cursor reaches its size.
		int[] next = new int[parts.size()];
		Object[] last = null;
		while (true)
		{
			int smallest = -1;
			for (int i = 0; i < parts.size(); i++)
			{
				// The strict < keeps the earlier part on equal keys, so the first statement's row
				// is the one kept.
				if (next[i] < parts.get(i).size()
					&& (smallest < 0 || compare(parts.get(i).get(next[i]), parts.get(smallest).get(next[smallest]), converter) < 0))
				{
					smallest = i;
				}
			}
			if (smallest < 0)
			{
				return result;
			}
			Object[] row = parts.get(smallest).get(next[smallest]++);
			// Duplicates are only compared with the last row kept, which works because every part
			// is sorted. For parts [1,3] and [1,2] the output is 1 (from the first part), 2, 3.
			if (last == null || compare(row, last, converter) != 0)
			{
				result.add(row);
				last = row;
			}
		}
	}

	/**
	 * Compares two rows by the keys in order; NULL sorts first.
	 */
	private int compare(Object[] a, Object[] b, TypeConverter converter) throws Exception
	{
		for (ResultColumn key : keys)
		{
			// Each comparison wraps both rows in new RowContexts and reads the key's bound index.
			Object x = new RowContext(a).getValue(key.getBoundIndex());
			Object y = new RowContext(b).getValue(key.getBoundIndex());
			// NULL is below any value, and two NULLs are equal.
			int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : BinaryCondNode.compare(x, y, converter);
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}
}
