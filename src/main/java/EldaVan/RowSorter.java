/*
 * Sorts SortRow lists by the keys that columnIndexes picks out, using a RowComparator. Small
 * inputs are sorted in one pass. Larger ones are cut into sorted runs that SortedResult merges as
 * it is iterated, and the merge is always released afterwards.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts rows by key columns: in memory up to RUN_SIZE rows, else as an external merge sort of
 * sorted runs (SortedResult). Rows with equal keys keep their order.
 */
class RowSorter
{
	static final int RUN_SIZE = 10000;

	static List<SortRow> sort(List<SortRow> rows, final int[] columnIndexes, final RowComparator comparator) throws Exception
	{
		Comparator<SortRow> order = new Comparator<SortRow>()
		{
			@Override
			public int compare(SortRow a, SortRow b)
			{
				// Both rows' key arrays are extracted anew on every comparison.
				return comparator.compare(a.keys(columnIndexes), b.keys(columnIndexes));
			}
		};
		if (rows.size() <= RUN_SIZE)
		{
			List<SortRow> sorted = new ArrayList<SortRow>(rows);
			Collections.sort(sorted, order);
			return sorted;
		}
		ArrayList<SortRun> runs = new ArrayList<SortRun>();
		// The merge is set up over the runs list before any run is added. Its last argument is
		// RUN_SIZE / 10, which is 1,000.
		SortedResult merged = new SortedResult(runs, columnIndexes, comparator, RUN_SIZE / 10);
		try
		{
			for (int start = 0; start < rows.size(); start += RUN_SIZE)
			{
				// A run is cut every RUN_SIZE rows, each copied before sorting: 25,000 rows give
				// runs of 10,000, 10,000 and 5,000.
				List<SortRow> run = new ArrayList<SortRow>(rows.subList(start, Math.min(rows.size(), start + RUN_SIZE)));
				Collections.sort(run, order);
				runs.add(new SortRun(run));
			}
			List<SortRow> sorted = new ArrayList<SortRow>(rows.size());
			for (SortRow row : merged)
			{
				sorted.add(row);
			}
			return sorted;
		}
		finally
		{
			// In a finally block, so release runs even when sorting or merging throws.
			merged.release();
		}
	}
}
