/*
 * Wraps one connection's settings table and an in-memory map of parsed table metadata, keeping the
 * settings table as passed rather than copying it. Settings are stored and read under lowercased
 * names. getMetadata resolves a name to a script, parses it once and keeps the result. The script
 * comes from the metadata cache when caching is enabled, else from a Location-folder file, else
 * from the embedded catalog. clearMetadata drops entries from both the map and the cache.
 */
package EldaVan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

/**
 * The provider side of one connection: the settings it was opened with, under their normalized
 * names (lowercase, without spaces or underscores), and the metadata of the provider's tables,
 * views and stored procedures, read from the SchemaCatalog scripts (or those of the Location
 * folder) when first asked for (kept in
 * the file cache with CacheMetadata, and read from there by later connections).
 */
public class ProviderConnection
{
  /**
   * Every table, view and stored procedure of the provider lies in this one catalog and schema.
   */
  static final String CATALOG = "Talkdesk";
  static final String SCHEMA = "Talkdesk";
  private final String connectionString;
  /**
   * For a pooled connection this is the same table ProviderFactory keeps for the connection
   * string, so set() here changes what later connections of that string start from.
   */
  private final Hashtable settings;
  private final Hashtable<String, TableMetadata> metadata = new Hashtable<String, TableMetadata>();
  private final long created = System.currentTimeMillis();
  /**
   * Whether the connection belongs to a pool of the ProviderFactory, and since when it is free there.
   */
  boolean pooled;
  long idleSince;
  
  ProviderConnection(String connectionString, Hashtable settings)
  {
    this.connectionString = connectionString;
    this.settings = settings;
  }
  
  /**
   * Whether the connection is older than its ConnectionLifeTime (seconds; 0, the default, for no
   * limit).
   */
  public boolean isExpired()
  {
    int lifetime = StringUtils.toInt(getString("ConnectionLifeTime"), 0);
    // The lifetime is widened to long before multiplying, so large values cannot overflow int.
    // With ConnectionLifeTime 300, the connection expires once more than 300000 ms have passed
    // since construction.
    return (lifetime > 0) && (System.currentTimeMillis() - created > lifetime * 1000L);
  }
  
  /**
   * The connection string the connection was opened with, after resolution.
   */
  public String getConnectionString()
  {
    return connectionString;
  }
  
  /**
   * Returns a setting in its string form, or null when it is not set. The name is matched
   * ignoring case.
   */
  public String getString(String name)
  {
    // Lowercasing is the only change made to the name: getString("Location") reads the key
    // "location", but a name with spaces or underscores will not find its normalized key.
    Object value = settings.get(name.toLowerCase());
    return value != null ? value.toString() : null;
  }
  
  /**
   * Returns the metadata of a table, view or stored procedure, named ignoring case, or null when
   * the provider has none of that name. A table or view wins over a procedure of the same name.
   */
  public TableMetadata getMetadata(String name)
    throws ConfigException
  {
    String key = name.toUpperCase();
    TableMetadata table = metadata.get(key);
    if (table == null)
    {
      // with CacheMetadata the script is kept in the file cache, and read from there when it is
      List<String> cached = isMetadataCached() ? TableCache.metadata(getString("cachelocation"), "SELECT Script FROM MetadataScripts WHERE Name = ?", key) : null;
      // cached is null when caching is off, empty on a cache miss, and otherwise holds the script.
      // For "calls" the key is CALLS, and the scripts tried are CALLS.RSD and then CALLS.RSB.
      String script = cached != null && !cached.isEmpty() ? cached.get(0) : getScript(key + ".RSD");
      if (script == null) {
        script = getScript(key + ".RSB");
      }
      if (script == null) {
        return null;
      }
      // A script found after a cache miss is written to the cache, so later connections using the
      // same CacheLocation read it from there.
      if (cached != null && cached.isEmpty()) {
        TableCache.metadata(getString("cachelocation"), "INSERT INTO MetadataScripts (Name, Script) VALUES (?, ?)", key, script);
      }
      table = TableMetadata.parse(script, CATALOG, SCHEMA);
      metadata.put(key, table);
    }
    return table;
  }

  /**
   * Forgets parsed metadata (coreClearMetadataCache), which is then read again when next asked
   * for: of the one table or procedure named, when given; of the procedures for the cache type
   * Procedures or ProcedureParameters, of the tables and views for Tables, Views or TableColumns;
   * else of all.
   */
  public void clearMetadata(String cacheType, String name)
    throws ConfigException
  {
    String type = cacheType == null ? "ALL" : cacheType.trim().toUpperCase();
    // The keys are copied so the map can change while the loop runs over the copy. Cached names
    // never parsed on this connection are included too.
    java.util.Set<String> keys = new java.util.HashSet<String>(metadata.keySet());
    if (isMetadataCached()) {
      keys.addAll(TableCache.metadata(getString("cachelocation"), "SELECT Name FROM MetadataScripts"));
    }
    for (String key : keys)
    {
      // A name with no .RSD script counts as a procedure. Only a null or ALL type clears both
      // kinds. PROCEDURES and PROCEDUREPARAMETERS start with PROCEDURE and select procedures; any
      // other type, such as TABLES, selects tables and views.
      boolean procedure = getScript(key + ".RSD") == null;
      if ((name == null || key.equalsIgnoreCase(name)) && (type.equals("ALL") || type.startsWith("PROCEDURE") == procedure)) {
        metadata.remove(key);
        if (isMetadataCached()) {
          TableCache.metadata(getString("cachelocation"), "DELETE FROM MetadataScripts WHERE Name = ?", key);
        }
      }
    }
  }

  /**
   * True with CacheMetadata: the metadata is kept in the file cache at CacheLocation.
   */
  private boolean isMetadataCached()
  {
    return "true".equalsIgnoreCase(getString("cachemetadata"));
  }

  /**
   * The script of a table (NAME.RSD) or stored procedure (NAME.RSB), the file name matched ignoring
   * case: the one of that name in the Location folder, when there is one, else the embedded one,
   * else null.
   */
  public String getScript(String fileName)
    throws ConfigException
  {
    File file = getLocationFiles().get(fileName.toUpperCase());
    if (file == null) {
      return SchemaCatalog.forTalkdesk().getSchema(fileName.toUpperCase());
    }
    try
    {
      // The file is read whole as UTF-8. An unreadable file fails as a core SqlException naming
      // it, rather than falling back to the embedded script.
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw SqlException.create(ErrorCategory.CORE, e, "Error reading the resource file : '{0}'", file);
    }
  }

  /**
   * The names of the embedded scripts and of those in the Location folder, uppercase.
   */
  public String[] getScriptNames()
    throws ConfigException
  {
    // The TreeSet sorts the names and merges a folder file and an embedded script of the same name
    // into one entry.
    java.util.Set<String> names = new java.util.TreeSet<String>(java.util.Arrays.asList(SchemaCatalog.forTalkdesk().getSchemaNames()));
    names.addAll(getLocationFiles().keySet());
    return names.toArray(new String[0]);
  }

  /**
   * The .rsd and .rsb files of the Location folder (its %NAME% parts and backslashes read as
   * CacheLocation's) by uppercase name; none when it is no folder.
   */
  private Hashtable<String, File> getLocationFiles()
  {
    Hashtable<String, File> files = new Hashtable<String, File>();
    String location = getString("Location");
    // With no Location setting, or a path that is not a folder, listFiles gives null and the
    // result is empty.
    File[] list = location == null ? null : TableCache.localPath(location.trim()).listFiles();
    for (int i = 0; list != null && i < list.length; i++) {
      // Names are uppercased before matching, so both calls.rsd and Calls.RSB qualify. Of two
      // files whose names differ only in case, the later one listed wins.
      if (list[i].isFile() && list[i].getName().toUpperCase().matches(".*\\.RS[DB]")) {
        files.put(list[i].getName().toUpperCase(), list[i]);
      }
    }
    return files;
  }

  /**
   * Sets a setting; the name is matched ignoring case.
   */
  public void set(String name, String value)
  {
    settings.put(name.toLowerCase(), value);
  }

  /**
   * The normalized names of the settings.
   */
  public java.util.Set<String> getNames()
  {
    return settings.keySet();
  }
}
