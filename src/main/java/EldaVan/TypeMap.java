package EldaVan;

/**
 * The columns of one table in their order, with the pseudo columns after the others.
 */
public class TypeMap
{
  private final ColumnMeta[] columns;
  
  public TypeMap()
  {
    this(new ColumnMeta[0]);
  }
  
  public TypeMap(ColumnMeta[] columns)
  {
    this.columns = columns;
  }
  
  public int size()
  {
    return columns.length;
  }
  
  /**
   * Returns the array itself, not a copy.
   */
  public ColumnMeta[] getColumns()
  {
    return columns;
  }
}
