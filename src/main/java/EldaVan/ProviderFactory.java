package EldaVan;

import java.util.Hashtable;

/**
 * Creates the provider connections of every client of the provider in this process. With
 * UseConnectionPooling, it keeps the settings a connection string was opened with, so a later
 * connection with the same string reuses them.
 */
public class ProviderFactory
{
  private static final ProviderFactory instance = new ProviderFactory();
  private final Hashtable<String, Hashtable> pooledSettings = new Hashtable<String, Hashtable>();
  
  public static ProviderFactory getInstance()
  {
    return instance;
  }
  
  /**
   * Returns the settings kept for the connection string, or null when there are none.
   */
  public Hashtable lookup(String connectionString)
  {
    return (Hashtable)pooledSettings.get(connectionString);
  }
  
  /**
   * The client names the caller, such as "JDBC Driver"; the provider serves every client alike.
   * The settings are the merged ones the connection is opened with, and rawProperties only those
   * the caller supplied. Where settings are kept for the connection string, the given ones are laid
   * over copies of them.
   */
  public ProviderConnection createConnection(String client, String connectionString, Hashtable properties, Hashtable rawProperties)
  {
    Hashtable settings = new Hashtable();
    Hashtable pooled = lookup(connectionString);
    if (pooled != null) {
      settings.putAll(pooled);
    }
    settings.putAll(properties);
    if ("true".equalsIgnoreCase(String.valueOf(settings.get("useconnectionpooling")))) {
      pooledSettings.put(connectionString, settings);
    }
    return new ProviderConnection(connectionString, settings);
  }
}
