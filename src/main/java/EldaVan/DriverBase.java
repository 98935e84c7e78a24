/*
 * Registers each concrete driver class with DriverManager once, the first time one of its
 * instances is built, and gives subclasses a check of connection property names.
 */
package EldaVan;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * The base of the product drivers. The first instance of each driver class registers itself with
 * DriverManager, so loading the class through META-INF/services/java.sql.Driver makes it
 * available to DriverManager.getConnection.
 */
public abstract class DriverBase
{
  private static final HashSet<Class<?>> registeredClasses = new HashSet<Class<?>>();
  
  protected DriverBase()
    throws SQLException
  {
    // The set is shared by all subclasses and guarded by its own lock, so two threads building the
    // first instances of a class at once register it only once; the cast needs the subclass to
    // implement java.sql.Driver.
    synchronized (registeredClasses)
    {
      if (registeredClasses.add(getClass())) {
        DriverManager.registerDriver((Driver)this);
      }
    }
  }
  
  /**
   * Fails unless the normalized name is one of the valid names.
   */
  protected void validatePropertyName(HashSet validNames, String name)
    throws SQLException
  {
    // Names are compared exactly as given, so the caller must normalize them first.
    if (!validNames.contains(name)) {
      throw new SQLException("The connection property '" + name + "' is not recognized.");
    }
  }
}
