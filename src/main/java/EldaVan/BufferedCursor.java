/*
 * Wraps a query cursor so that its rows can be visited again after it has moved past them. For a
 * ResultCursor source, open walks every row once and keeps, in two parallel lists, each saved
 * reader position and the cursor that was current at that row, then rewinds. next then drops the
 * head entry and seeks to the following saved position. Other sources either pass next straight
 * through or report no rows. close releases every buffered entry before closing the source.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

class BufferedCursor extends ResultCursor {

  protected QueryCursor        source;
  /**
   * Parallel to pendingSources: index 0 always belongs to the row that is current now, and
   * discardFirst shrinks both lists together.
   */
  protected List<RowPosition> pendingRows;
  protected List<QueryCursor> pendingSources;

  BufferedCursor(QueryCursor source) {
    super(null, null);
    this.source = source;
  }

  /**
   * Buffers the rows of a nested result cursor and rewinds it to the first one.
   */
  public static BufferedCursor open(QueryCursor source)
      throws ConfigException {
    BufferedCursor result;
    if (source instanceof ResultCursor) {
      ResultCursor nested = (ResultCursor) source;
      nested.setAutoRelease(false);
      result = new BufferedCursor(source);
      result.current = nested.current;
      result.pendingRows = new ArrayList<>();
      result.pendingSources = new ArrayList<>();
      // Collect the row positions and their sources
      try {
        // The do-while records the already current row before calling next, so even a one-row
        // cursor gives one entry and index 0 exists for the rewind.
        do {
          result.pendingRows.add(nested.reader.savePosition());
          result.pendingSources.add(nested.current);
        } while (nested.next());
        // Rewind the nested cursor
        nested.reader.seek(result.pendingRows.get(0).getOffset());
      } catch (ConfigException e) {
        // On failure, the partly built buffer and its source are closed before the error is
        // rethrown.
        result.closeQuietly();
        throw e;
      }
    } else if (source instanceof NestedCursor) {
      result = new NestedBufferedCursor(source);
      result.current = source;
    } else if (source instanceof RowCursor) {
      result = new BufferedCursor(source);
      result.current = source;
    } else {
      result = new BufferedCursor(source);
      result.current = null;
    }
    return result;
  }

  @Override
  public boolean next()
      throws ConfigException {
    if (source instanceof ResultCursor) {
      // Example: with three buffered rows, the first call drops row 0 and seeks to row 1, and the
      // third call empties the lists and returns false.
      discardFirst();
      if (!pendingSources.isEmpty()) {
        // Rewind the cursor to the next pending row
        ((ResultCursor) source).reader.seek(pendingRows.get(0).getOffset());
        current = pendingSources.get(0);
        return true;
      } else {
        current = null;
        return false;
      }
    } else if (source instanceof RowCursor) {
      try {
        return ((RowCursor) source).next();
      } catch (Exception e) {
        throw SqlException.wrap(e, ErrorCategory.CORE);
      }
    }
    // Sources that are neither a ResultCursor nor a RowCursor have no further rows.
    return false;
  }

  @Override
  public void close()
      throws ConfigException {
    if (source instanceof ResultCursor) {
      // Release the remaining buffered rows
      while (!pendingSources.isEmpty()) {
        // Each discard closes the buffered cursor and releases its row position.
        discardFirst();
      }
    }
    if (source != null) {
      try {
        source.close();
        // This is cleared only after a successful close, so a repeated close skips the source.
        source = null;
      } catch (Exception e) {
        throw SqlException.wrap(e, ErrorCategory.CORE);
      }
    }
    super.close();
  }

  public void closeQuietly() {
    try {
      close();
    } catch (Exception e) {
      // Ignore
    }
  }

  private void discardFirst()
      throws ConfigException {
    if (pendingSources.isEmpty()) return;
    try {
      // Both heads are removed together, which keeps index 0 of each list on the same row.
      pendingSources.remove(0).close();
      pendingRows.remove(0).release();
    } catch (Exception e) {
      throw SqlException.wrap(e, ErrorCategory.CORE);
    }
  }

}
