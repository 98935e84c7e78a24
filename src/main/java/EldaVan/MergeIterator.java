/*
 * Merges already sorted SortRuns. The constructor opens a reader per run, head refills a run's
 * buffer from its reader only when that buffer is empty, and smallest scans every run's head for
 * the next row. hasNext and next each rescan, but only next's poll removes a row, so repeated
 * hasNext calls lose nothing.
 */
package EldaVan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Merges sorted runs into one order: each run is read bufferSize rows at a time, and the smallest
 * head row by the comparator (on the key columns) comes next; of equal rows the one of the earlier
 * run comes first.
 */
class MergeIterator implements Iterator<SortRow>
{
	private final int[] columnIndexes;
	private final RowComparator comparator;
	private final int bufferSize;
	private final ArrayList<SortRun.Reader> readers = new ArrayList<SortRun.Reader>();
	private final ArrayList<ArrayDeque<SortRow>> buffers = new ArrayList<ArrayDeque<SortRow>>();

	MergeIterator(ArrayList<SortRun> runs, int[] columnIndexes, RowComparator comparator, int bufferSize)
	{
		this.columnIndexes = columnIndexes;
		this.comparator = comparator;
		// A bufferSize of 0 or less still reads one row at a time.
		this.bufferSize = Math.max(1, bufferSize);
		try
		{
			for (SortRun run : runs)
			{
				readers.add(run.open());
				buffers.add(new ArrayDeque<SortRow>());
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("External sort: a run cannot be read.", e);
		}
	}

	private SortRow head(int run)
	{
		ArrayDeque<SortRow> buffer = buffers.get(run);
		if (buffer.isEmpty() && readers.get(run) != null)
		{
			try
			{
				for (int i = 0; i < bufferSize; i++)
				{
					SortRow row = readers.get(run).next();
					if (row == null)
					{
						// A null from the reader means the run is exhausted; dropping the reader
						// keeps it from being read again.
						readers.set(run, null);
						break;
					}
					buffer.add(row);
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException("External sort: a run cannot be read.", e);
			}
		}
		return buffer.peek();
	}

	private int smallest()
	{
		int best = -1;
		Object[] bestKeys = null;
		for (int run = 0; run < buffers.size(); run++)
		{
			SortRow row = head(run);
			if (row != null)
			{
				Object[] keys = row.keys(columnIndexes);
				// Only a strictly smaller key replaces the best, which keeps ties in run order:
				// heads 3, 1 and 1 in runs 0, 1 and 2 pick run 1.
				if (best < 0 || comparator.compare(keys, bestKeys) < 0)
				{
					best = run;
					bestKeys = keys;
				}
			}
		}
		return best;
	}

	@Override
	public boolean hasNext()
	{
		return smallest() >= 0;
	}

	@Override
	public SortRow next()
	{
		int run = smallest();
		if (run < 0)
		{
			throw new NoSuchElementException();
		}
		return buffers.get(run).poll();
	}
}
