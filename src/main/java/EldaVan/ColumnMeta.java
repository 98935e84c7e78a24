/*
 * An immutable column descriptor behind result-set and database metadata. The constructor stores
 * every part and copies the options into the column's own table under lowercased names. The
 * getters add a few derivations: the label falls back to the name, a type name comes from the JDBC
 * code, nullability is given as 0 or 1, and writability is the opposite of read-only. create
 * builds a variant of an existing column under a new position and names, reusing its type, sizes,
 * flags and options.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The metadata of one column: where it belongs, its JDBC type and size, its flags and the options
 * its definition gives (for a script column, every attribute of its attr or input element, such as
 * other:internalname). Option names are kept lowercase and looked up ignoring case.
 */
public class ColumnMeta
{
  private final int index;
  private final String catalogName;
  private final String schemaName;
  private final String tableName;
  private final String tableAlias;
  private final String name;
  private final String label;
  private final int type;
  private final int length;
  private final int precision;
  private final int scale;
  private final boolean caseSensitive;
  private final boolean currency;
  private final boolean signed;
  private final boolean nullable;
  private final boolean searchable;
  private final boolean key;
  private final boolean readOnly;
  private final String description;
  private final String defaultValue;
  /**
   * Owned by this column and filled only in the constructor, so no caller can change it
   * afterwards.
   */
  private final Hashtable<String, String> properties = new Hashtable<String, String>();
  
  /**
   * The index is 1-based. A null label means the column name; precision and scale are -1 where
   * the type has none. Null properties mean none.
   */
  public ColumnMeta(int index, String catalogName, String schemaName, String tableName, String tableAlias, String name, String label, int type, int length, int precision, int scale, boolean caseSensitive, boolean currency, boolean signed, boolean nullable, boolean searchable, boolean key, boolean readOnly, String description, String defaultValue, Hashtable<String, String> properties)
  {
    this.index = index;
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.tableAlias = tableAlias;
    this.name = name;
    this.label = label;
    this.type = type;
    this.length = length;
    this.precision = precision;
    this.scale = scale;
    this.caseSensitive = caseSensitive;
    this.currency = currency;
    this.signed = signed;
    this.nullable = nullable;
    this.searchable = searchable;
    this.key = key;
    this.readOnly = readOnly;
    this.description = description;
    this.defaultValue = defaultValue;
    // Null means no options; the table then stays empty.
    if (properties != null) {
      for (String propertyName : properties.keySet()) {
        // Lowercasing here is what lets getProperty find an option whatever the case of the name.
        // Two names that differ only in case collapse into one entry, and the one the iteration
        // reaches last wins. A null value throws NullPointerException, because Hashtable rejects
        // nulls.
        this.properties.put(propertyName.toLowerCase(), properties.get(propertyName));
      }
    }
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public String getCatalogName()
  {
    return catalogName;
  }
  
  public String getSchemaName()
  {
    return schemaName;
  }
  
  public String getTableName()
  {
    return tableName;
  }
  
  public String getTableAlias()
  {
    return tableAlias;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getLabel()
  {
    // For example, name "id" with a null label reports "id"; with the label "Ident" it reports
    // "Ident".
    return label != null ? label : name;
  }
  
  /**
   * The java.sql.Types code.
   */
  public int getType()
  {
    return type;
  }
  
  /**
   * The SQL name of the type, as DatabaseMetaData reports it.
   */
  public String getTypeName()
  {
    // Only these five codes have their own name. Every other code, for example Types.BIGINT or
    // Types.VARCHAR, reports "VARCHAR".
    switch (type)
    {
    case Types.INTEGER: 
      return "INTEGER";
    case Types.DOUBLE: 
      return "DOUBLE";
    case Types.BOOLEAN: 
      return "BOOLEAN";
    case Types.TIMESTAMP: 
      return "TIMESTAMP";
    case Types.DATE: 
      return "DATE";
    }
    return "VARCHAR";
  }
  
  public int getLength()
  {
    return length;
  }
  
  public int getPrecision()
  {
    return precision;
  }
  
  public int getScale()
  {
    return scale;
  }
  
  /**
   * One of ResultSetMetaData.columnNoNulls and columnNullable.
   */
  public int getNullability()
  {
    // Matches ResultSetMetaData.columnNullable (1) and columnNoNulls (0); columnNullableUnknown is
    // never returned.
    return nullable ? 1 : 0;
  }
  
  public boolean isCaseSensitive()
  {
    return caseSensitive;
  }
  
  public boolean isCurrency()
  {
    return currency;
  }
  
  public boolean isSigned()
  {
    return signed;
  }
  
  public boolean isSearchable()
  {
    return searchable;
  }
  
  public boolean isKey()
  {
    return key;
  }
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  public boolean isWritable()
  {
    // Derived rather than stored, so it is always the opposite of isReadOnly.
    return !readOnly;
  }
  
  /**
   * No column of this driver is filled by the data source on insert.
   */
  public boolean isAutoIncrement()
  {
    return false;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getDefaultValue()
  {
    return defaultValue;
  }
  
  /**
   * Returns the option, ignoring the case of its name, or null when the column has none.
   */
  public String getProperty(String propertyName)
  {
    // Lowercases the query to match the keys stored by the constructor. A null name throws
    // NullPointerException.
    return properties.get(propertyName.toLowerCase());
  }
  
  public List<String> getPropertyNames()
  {
    // Returns a new list on each call, so callers can change it without touching the options. The
    // order follows the Hashtable and is not fixed.
    return new ArrayList<String>(properties.keySet());
  }
  
  /**
   * The column like the given one under another index, table, name and label.
   */
  public static ColumnMeta create(int index, String tableName, String tableAlias, String name, String label, ColumnMeta like)
  {
    // Passing like.properties through the constructor copies them into the new column's own table,
    // so the two columns never share options. Catalog, schema, description and default all come
    // from like.
    return new ColumnMeta(index, like.catalogName, like.schemaName, tableName, tableAlias, name, label, like.type, like.length,
      like.precision, like.scale, like.caseSensitive, like.currency, like.signed, like.nullable, like.searchable, like.key,
      like.readOnly, like.description, like.defaultValue, like.properties);
  }
}
