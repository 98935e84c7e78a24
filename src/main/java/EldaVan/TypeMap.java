/*
 * Holds a table's columns as an array in order and looks them up by position or by name. Name
 * lookups scan the array in order; indexOf, containsKey, getColumn and get ignore case, while
 * containsName does not. add replaces the array with a longer copy, so arrays handed out earlier
 * by getColumns keep the old columns.
 */
package EldaVan;

/**
 * The columns of one table in their order, with the pseudo columns after the others.
 */
public class TypeMap
{
  private ColumnMeta[] columns;
  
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
  
  /**
   * True for a column a SELECT * shows: no pseudo column.
   */
  public boolean isVisible(int index)
  {
    return !StringUtil.isHiddenColumn(columns[index]);
  }
  
  public String getNameAt(int index)
  {
    return columns[index].getName();
  }
  
  /**
   * The position of the column with the name or label, ignoring case, or -1.
   */
  public int indexOf(String name, String label)
  {
    for (int i = 0; i < columns.length; i++) {
      // The first column that matches by name or by label wins. The lookups below pass a null
      // label, and equalsIgnoreCase(null) is false, so then only the name can match.
      if (columns[i].getName().equalsIgnoreCase(name) || columns[i].getLabel().equalsIgnoreCase(label)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * True when a column has exactly the name.
   */
  public boolean containsName(String name)
  {
    for (ColumnMeta column : columns) {
      if (column.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when a column has the name, ignoring case.
   */
  public boolean containsKey(String name)
  {
    // Like getColumn, but answers false instead of raising an error.
    return indexOf(name, null) >= 0;
  }
  
  /**
   * The column with the name, ignoring case; an unknown name fails.
   */
  public ColumnMeta getColumn(String name) throws ConfigException
  {
    int index = indexOf(name, null);
    if (index < 0) {
      throw ErrorFactory.create("Column or function '{0}' is not recognized", name);
    }
    return columns[index];
  }
  
  /**
   * The JDBC type of the column with the name, ignoring case; an unknown name fails.
   */
  public int get(String name) throws ConfigException
  {
    return getColumn(name).getType();
  }
  
  public boolean isKey(int index)
  {
    return columns[index].isKey();
  }
  
  /**
   * Adds the columns of a table after those already held.
   */
  public void add(TableMetadata table)
  {
    ColumnMeta[] more = table.getTypeMap().getColumns();
    // copyOf pads the array with nulls, which arraycopy then fills with the new table's columns; 3
    // held and 2 added give 5 in that order.
    ColumnMeta[] all = java.util.Arrays.copyOf(columns, columns.length + more.length);
    System.arraycopy(more, 0, all, columns.length, more.length);
    columns = all;
  }
}
