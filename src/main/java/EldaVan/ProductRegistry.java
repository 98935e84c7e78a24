/*
 * Loads the connection property definitions from a JSON resource with Gson and hands them out by
 * product name. getPropertyDefinitions checks the name against productNames, then calls the
 * synchronized loader. The loader parses the resource once and caches the rows in one static list
 * that every caller and product shares. Each row is a fixed array of seven strings.
 */
package EldaVan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection property definitions of each product. They are read from the resource the
 * connection dialog reads as well: its "advanced" groups list every property with its name, type,
 * default, "enum" choices, description and required flag.
 */
public class ProductRegistry
{
  /**
   * Entry 0 is the generic JDBC set. The others are the products a URL may name before the
   * prefix; they are lowercase, as URLs are matched lowercased.
   */
  public static final String[] productNames = { "jdbc", "talkdesk" };
  private static final String RESOURCE = "/resources/talkdesk.json";
  private static List<String[]> definitions;
  
  /**
   * Returns a new cursor over the product's definitions, or null for a product the registry does
   * not hold or when the resource is missing. Every product here has the same definitions.
   */
  public static PropertyDefinitions getPropertyDefinitions(String productName)
  {
    // Matching ignores case, and a null name matches nothing, so getPropertyDefinitions(null)
    // returns null.
    boolean known = false;
    for (String name : productNames) {
      if (name.equalsIgnoreCase(productName)) {
        known = true;
      }
    }
    List<String[]> rows = known ? loadDefinitions() : null;
    return rows != null ? new PropertyDefinitions(rows) : null;
  }
  
  /**
   * Reads the resource once. Each row holds the columns PropertyDefinitions.get returns.
   */
  private static synchronized List<String[]> loadDefinitions()
  {
    // Only a successful read is cached; a missing resource returns null without caching, so later
    // calls look for it again.
    if (definitions != null) {
      return definitions;
    }
    InputStream stream = ProductRegistry.class.getResourceAsStream(RESOURCE);
    if (stream == null) {
      return null;
    }
    List<String[]> rows = new ArrayList<String[]>();
    // A parse error leaves the loader without caching anything, and the finally block still closes
    // the stream.
    try
    {
      JsonObject document = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
      for (JsonElement group : document.getAsJsonArray("advanced"))
      {
        String category = group.getAsJsonObject().get("name").getAsString();
        for (JsonElement element : group.getAsJsonObject().getAsJsonArray("properties"))
        {
          JsonObject property = element.getAsJsonObject();
          StringBuilder choices = new StringBuilder();
          JsonArray values = property.getAsJsonArray("enum");
          if (values != null) {
            for (JsonElement value : values) {
              // Enum values are joined with commas and no spaces: ["A","B"] gives "A,B", and a
              // property with no enum gives "".
              choices.append(choices.length() > 0 ? "," : "").append(value.getAsString());
            }
          }
          // The columns are name, type, group name, default, choices, description and required;
          // required is "true" only when the member's text is exactly "true", else "false".
          rows.add(new String[] { text(property, "propertyName"), text(property, "type"), category, text(property, "default"), choices.toString(), text(property, "description"), String.valueOf("true".equals(text(property, "required"))) });
        }
      }
    }
    finally
    {
      try
      {
        // Close errors are swallowed, so they never replace the rows already read or an exception
        // thrown while parsing.
        stream.close();
      }
      catch (IOException e) {}
    }
    definitions = rows;
    return definitions;
  }
  
  /**
   * A member's text, or "" when the property has no such member.
   */
  private static String text(JsonObject property, String member)
  {
    JsonElement value = property.get(member);
    // getAsString also turns a JSON number or boolean into text, so "required": true and
    // "required": "true" read the same.
    return value != null ? value.getAsString() : "";
  }
}
