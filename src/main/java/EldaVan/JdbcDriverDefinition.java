/*
 * Adds the driver class name to a driver definition for JDBC drivers.
 */
package EldaVan;

/**
 * The definition of a JDBC driver, by the name of its driver class.
 */
public abstract class JdbcDriverDefinition extends DriverDefinition
{
	public abstract String getDriverClassName();
}
