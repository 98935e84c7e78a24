/*
 * Base for pipeline stages that sit in front of a RowTarget. initialize should run once the
 * target's record carries column names; it caches normalized name-to-position pairs that
 * subclasses use in processRow to find their columns.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.Map;

/**
 * A stage of a row pipeline that reworks the current row of its target before passing it on.
 */
public abstract class RowFilter
{
  protected final RowTarget target;
  /** Position of each column by normalized name; null until the target's row names its columns. */
  protected Hashtable<String, Integer> columnPositions;
  /** A setup error kept for the host; rows are still processed. */
  protected ConfigException error;

  protected RowFilter(RowTarget target)
  {
    this.target = target;
  }

  /**
   * Reads the column positions from the target's row once it has column names.
   */
  public void initialize()
  {
    RowData record = target.getRecord();
    // Once positions are built, later calls return at once. While the record is missing or has no
    // named columns, columnPositions stays null so a later call can try again.
    if ((columnPositions != null) || (record == null) || (record.getColumnIndex() == null) || record.getColumnIndex().isEmpty()) {
      return;
    }
    columnPositions = new Hashtable<String, Integer>();
    for (Object entry : record.getColumnIndex().entrySet()) {
      Map.Entry<?, ?> e = (Map.Entry<?, ?>)entry;
      // Keys go through StringSupport.normalizeName, so subclasses must normalize a name the same
      // way before looking it up.
      columnPositions.put(StringSupport.normalizeName(e.getKey().toString()), ((Number)e.getValue()).intValue());
    }
  }

  /** Reworks the target's current row and forwards the result. */
  public abstract void processRow(RowTarget data) throws ConfigException;
}
