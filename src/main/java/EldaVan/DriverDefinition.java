package EldaVan;

/**
 * The definition of a driver the product can hand work to, such as the JDBC driver of a cache
 * database.
 */
public abstract class DriverDefinition
{
	/**
	 * A new definition of the same driver.
	 */
	public abstract DriverDefinition createDriver();
}
