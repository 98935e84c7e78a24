/*
 * Collects the static helpers the JDBC layer uses to turn connection strings, driver objects,
 * errors and warnings into their JDBC forms.
 */
package EldaVan;

import java.sql.SQLException;

/**
 * Helpers of the JDBC layer.
 */
public class JdbcUtil
{
  /**
   * Returns the connection string to parse. The driver takes it as written, so this gives it back
   * unchanged, with null as the empty string.
   */
  public static String resolveConnectionString(String connectionString)
  {
    return connectionString != null ? connectionString : "";
  }
  
  /**
   * Returns the driver object a JDBC object stands for. The driver's JDBC objects are their own
   * implementations, so each stands for itself.
   */
  public static Object unwrap(Object value)
  {
    return value;
  }
  
  /**
   * An SQLException is returned as it is. Any other exception becomes an SQLException with its
   * message and as its cause; a ConfigException also gives its code as the vendor code when the
   * code is a number.
   */
  public static SQLException toSqlException(Exception exception)
  {
    if ((exception instanceof SQLException)) {
      return (SQLException)exception;
    }
    int vendorCode = 0;
    if ((exception instanceof ConfigException)) {
      try
      {
        // A code that is not a number leaves the vendor code at 0. Example: code "42" gives vendor
        // code 42, while "E12" gives 0.
        vendorCode = Integer.parseInt(((ConfigException)exception).getErrorCode());
      }
      catch (NumberFormatException e) {}
    }
    // The SQLState is left null, and the original exception is kept as the cause.
    return new SQLException(StringUtils.exceptionMessage(exception), null, vendorCode, exception);
  }

  /**
   * An SQLException with the message, as the driver reports a statement error.
   */
  public static SQLException sqlError(String message)
  {
    return new SQLException(message);
  }
  
  /**
   * True when the JDBC object stands for a driver object of the class.
   */
  public static boolean isWrapperOf(Object value, Class<?> type)
  {
    // Because unwrap gives the value itself, this is a plain instance test that is false for null.
    return value != null && type.isInstance(unwrap(value));
  }
  
  /**
   * Appends the warning to the chain; returns the head of the chain.
   */
  public static java.sql.SQLWarning chain(java.sql.SQLWarning head, java.sql.SQLWarning warning)
  {
    // With no head, the warning itself becomes the head, and it may be null.
    if (head == null) {
      return warning;
    }
    if (warning != null) {
      // setNextWarning appends the warning at the end of the head's chain, so the warnings already
      // chained are kept.
      head.setNextWarning(warning);
    }
    return head;
  }
}
