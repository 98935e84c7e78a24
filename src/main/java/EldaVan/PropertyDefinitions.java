/*
 * Steps through a list of string-array rows, one per property definition, with next() advancing a
 * position that starts before the first row.
 */
package EldaVan;

import java.util.List;

/**
 * A cursor over the connection property definitions of one product, one row per property.
 */
public class PropertyDefinitions
{
  private final List<String[]> rows;
  /**
   * Starts at -1 so that the first next() lands on row 0. Calling get() before that, or after
   * next() has returned false, goes outside the list.
   */
  private int position = -1;
  
  PropertyDefinitions(List<String[]> rows)
  {
    this.rows = rows;
  }
  
  /**
   * Moves to the next definition; false once past the last.
   */
  public boolean next()
  {
    position++;
    return position < rows.size();
  }
  
  /**
   * Returns a column of the current definition, never null: 0 the name, 1 the type, 2 the
   * category, 3 the default value, 4 the comma-separated choices, 5 the description and 6
   * "true" or "false" for the required flag.
   */
  public String get(int column)
  {
    return rows.get(position)[column];
  }
  
  /**
   * Whether the current definition applies to the generic JDBC set. Every definition shipped is
   * one of this driver's own connection properties, so each one does.
   */
  public boolean isApplicable()
  {
    return true;
  }
}
