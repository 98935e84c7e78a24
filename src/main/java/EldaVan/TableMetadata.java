/*
 * Builds table metadata from a schema script without an XML parser. parse scans for the five
 * element names with ELEMENT and hands each match to readAttributes, which consumes attributes up
 * to the element's closing '>' or '/>' and returns where scanning resumes. createColumn then turns
 * the attr and output elements, followed by the inputs, into ColumnMeta entries. The result keeps
 * the rsb:info attributes as lower-case options and the columns as a TypeMap.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The metadata of one table, view or stored procedure, read from its SchemaCatalog script: the
 * attributes of rsb:info are the table's options, with the operationName an rsb:set sets, each
 * attr (or, for a procedure, each output) is a column and each input a pseudo column, marked with
 * the option ispseudocolumn.
 */
public class TableMetadata
{
  /**
   * The elements read. Only the name is matched, so undeclared prefixes do no harm.
   */
  private static final Pattern ELEMENT = Pattern.compile("<(rsb:info|rsb:set|attr|input|output)(?=[\\s/>])");
  /**
   * One attribute with a double- or single-quoted value. A value may hold a raw '<' or '>', as
   * supportedoperators does, so an element ends only at a '>' outside any value.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
  /**
   * The size of a string column whose definition gives no columnsize.
   */
  private static final int DEFAULT_COLUMN_SIZE = 2000;
  private final String tableName;
  /**
   * Lower-case option names mapped to values; getProperty lower-cases its argument to match.
   */
  private final Hashtable<String, String> properties;
  private final TypeMap typeMap;
  
  private TableMetadata(String tableName, Hashtable<String, String> properties, TypeMap typeMap)
  {
    this.tableName = tableName;
    this.properties = properties;
    this.typeMap = typeMap;
  }
  
  /**
   * The script's title.
   */
  public String getTableName()
  {
    return tableName;
  }
  
  /**
   * Returns a table option, such as "other:repeatxpath", ignoring the case of its name, or null.
   */
  public String getProperty(String name)
  {
    // A null name throws, because it is lower-cased first.
    return properties.get(name.toLowerCase());
  }
  
  /**
   * The columns, then the pseudo columns, in script order.
   */
  public TypeMap getTypeMap()
  {
    return typeMap;
  }
  
  /**
   * Reads a script leniently: it is not strict XML (prefixes are undeclared, values may hold a raw
   * '<'), so elements and attributes are scanned rather than parsed, and everything else is
   * skipped.
   */
  static TableMetadata parse(String script, String catalogName, String schemaName)
  {
    Hashtable<String, String> info = new Hashtable<String, String>();
    List<Hashtable<String, String>> columns = new ArrayList<Hashtable<String, String>>();
    List<Hashtable<String, String>> inputs = new ArrayList<Hashtable<String, String>>();
    Matcher element = ELEMENT.matcher(script);
    // Scanning resumes after each element's end, so a "<attr" inside a quoted value of an element
    // already read is never taken as an element.
    int position = 0;
    while (element.find(position))
    {
      Hashtable<String, String> attributes = new Hashtable<String, String>();
      position = readAttributes(script, element.end(), attributes);
      String elementName = element.group(1);
      if (elementName.equals("rsb:info")) {
        // The rsb:info attributes replace the table, so an operationName from an rsb:set is kept
        // only when the set comes after rsb:info.
        info = attributes;
      } else if (elementName.equals("rsb:set")) {
        // Only an rsb:set whose attr is operationName is used; its value is stored under the
        // lower-case key that getProperty looks up.
        if ("operationName".equalsIgnoreCase(attributes.get("attr"))) {
          info.put("operationname", attributes.get("value"));
        }
      } else if (elementName.equals("input")) {
        inputs.add(attributes);
      } else {
        // Both attr and output elements land here, in the order they appear.
        columns.add(attributes);
      }
    }
    // The title attribute names the table; without one the name is null.
    String tableName = info.get("title");
    List<ColumnMeta> metas = new ArrayList<ColumnMeta>();
    for (Hashtable<String, String> attributes : columns) {
      // Indexes count from 1 and continue across the inputs: two columns and one input get 1, 2
      // and 3.
      metas.add(createColumn(metas.size() + 1, catalogName, schemaName, tableName, attributes));
    }
    for (Hashtable<String, String> attributes : inputs)
    {
      // An input that states ispseudocolumn itself keeps its own value.
      if (!attributes.containsKey("ispseudocolumn")) {
        attributes.put("ispseudocolumn", "true");
      }
      metas.add(createColumn(metas.size() + 1, catalogName, schemaName, tableName, attributes));
    }
    return new TableMetadata(tableName, info, new TypeMap(metas.toArray(new ColumnMeta[0])));
  }
  
  /**
   * Reads the attributes from start to the end of the element into the table, with lowercase
   * names, and returns the position after the element. Text that is no attribute is skipped.
   */
  private static int readAttributes(String script, int start, Hashtable<String, String> attributes)
  {
    Matcher attribute = ATTRIBUTE.matcher(script);
    int position = start;
    while (position < script.length())
    {
      // A '>' met here lies outside any value, because a quoted value is consumed whole by the
      // attribute match below; supportedoperators='<,>' does not end the element.
      if (script.charAt(position) == '>') {
        return position + 1;
      }
      if (script.startsWith("/>", position)) {
        return position + 2;
      }
      // lookingAt anchors the pattern at position, so it matches only an attribute that starts
      // exactly there.
      attribute.region(position, script.length());
      if (attribute.lookingAt())
      {
        // Of two attributes with the same lower-cased name, the later one overwrites the earlier.
        attributes.put(attribute.group(1).toLowerCase(), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
        position = attribute.end();
      }
      else
      {
        // Other text, such as whitespace or an unquoted value, is skipped one character at a time.
        position++;
      }
    }
    // An element that is never closed runs to the end of the script, and parse's next find then
    // fails, ending the scan.
    return position;
  }
  
  /**
   * The xs:type gives the JDBC type: int or integer INTEGER, double DOUBLE, boolean BOOLEAN,
   * datetime TIMESTAMP, date DATE, and string or none VARCHAR, whose size is columnsize when
   * given. Key and required columns take no nulls.
   */
  private static ColumnMeta createColumn(int index, String catalogName, String schemaName, String tableName, Hashtable<String, String> attributes)
  {
    String xsType = attributes.get("xs:type");
    // A missing or unrecognized xs:type falls through to VARCHAR with DEFAULT_COLUMN_SIZE.
    int type = Types.VARCHAR;
    int length = DEFAULT_COLUMN_SIZE;
    int precision = -1;
    int scale = -1;
    // xs:type is compared case-sensitively, so "Int" is read as a string column.
    if (("int".equals(xsType)) || ("integer".equals(xsType)))
    {
      type = Types.INTEGER;
      length = 11;
      precision = 10;
      scale = 0;
    }
    else if ("double".equals(xsType))
    {
      type = Types.DOUBLE;
      length = 22;
      precision = 15;
    }
    else if ("boolean".equals(xsType))
    {
      type = Types.BOOLEAN;
      length = 5;
    }
    else if ("datetime".equals(xsType))
    {
      type = Types.TIMESTAMP;
      length = 23;
    }
    else if ("date".equals(xsType))
    {
      type = Types.DATE;
      length = 10;
    }
    else if (attributes.containsKey("columnsize"))
    {
      // columnsize applies only to string and unrecognized types; a non-numeric value throws
      // NumberFormatException out of parse.
      length = Integer.parseInt(attributes.get("columnsize"));
    }
    boolean key = "true".equalsIgnoreCase(attributes.get("key"));
    boolean required = "true".equalsIgnoreCase(attributes.get("required"));
    boolean readOnly = "true".equalsIgnoreCase(attributes.get("readonly"));
    // desc wins when both desc and description are given.
    String description = attributes.containsKey("desc") ? attributes.get("desc") : attributes.get("description");
    // The column's whole attribute table is passed along, and the flag after the two false values
    // is set only for INTEGER and DOUBLE columns.
    return new ColumnMeta(index, catalogName, schemaName, tableName, null, attributes.get("name"), null, type, length, precision, scale, false, false, (type == Types.INTEGER) || (type == Types.DOUBLE), (!key) && (!required), true, key, readOnly, description, attributes.get("default"), attributes);
  }
}
