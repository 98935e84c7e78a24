package EldaVan;

/**
 * The driver definition for MariaDB.
 */
class MariaDbDriver
        extends JdbcDriverDefinition {
    /**
     * Return the name of the driver class.
     *
     * @return The class name.
     */
    @Override
    public String getDriverClassName() {
        // Must match the driver class name of the MariaDB JDBC driver on the classpath.
        return "org.mariadb.jdbc.Driver";
    }

    /**
     * Create the driver.
     *
     * @return The driver.
     */
    @Override
    public DriverDefinition createDriver() {
        // Each call returns a new instance.
        return new MariaDbDriver();
    }
}
