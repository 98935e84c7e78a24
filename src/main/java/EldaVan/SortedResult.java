package EldaVan;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A streaming Collection that iterates a merge of sorted runs on demand.
 *
 * Each {@link #iterator()} call starts a new merge over the runs.
 * The size is not known without a full pass.
 *
 * {@link #release()} closes all runs once the Collection is no longer needed.
 */
class SortedResult extends AbstractCollection<SortRow> {

   /**
    * Owned by this collection; release() closes them.
    */
   private final ArrayList<SortRun> runs;
   private final int[] columnIndexes;
   private final RowComparator comparator;
   private final int bufferSize;

   SortedResult(ArrayList<SortRun> runs,
                int[] columnIndexes,
                RowComparator comparator,
                int bufferSize) {
      this.runs = runs;
      this.columnIndexes = columnIndexes;
      this.comparator = comparator;
      this.bufferSize = bufferSize;
   }

   @Override
   public Iterator<SortRow> iterator() {
      return new MergeIterator(runs, columnIndexes, comparator, bufferSize);
   }

   /**
    * AbstractCollection's isEmpty() and toArray() call size(), so they throw as well; iterate
    * instead.
    */
   @Override
   public int size() {
      /* The streaming Collection does not know its size without a full
       * pass (which would consume the input). */
      throw new UnsupportedOperationException(
         "External sort: streaming result does not support size().");
   }

   /**
    * Closes all runs and forgets them.
    */
   void release() {
      for (int i = 0; i < runs.size(); i++) {
         SortRun run = runs.get(i);
         run.close();
      }
      // Cleared after closing, so a second release() closes nothing again.
      runs.clear();
   }
}
