package EldaVan;

/**
 * The next stage of a row pipeline: holds the current row and takes it when forwarded.
 */
public interface RowTarget
{
  /** The current row: its values and the index of each column name. */
  RowData getRecord();

  /** Passes the current row on. */
  void forward() throws ConfigException;
}
