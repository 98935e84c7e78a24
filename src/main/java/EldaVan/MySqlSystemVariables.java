/*
 * Adds no variables to the system modules; the constructor takes the provider and does not keep
 * it.
 */
package EldaVan;

/**
 * The MySQL remoting server's system variables: they are the server's configVariables, not tables.
 */
public class MySqlSystemVariables implements SystemModule
{
	public MySqlSystemVariables(MySqlProvider provider)
	{
	}
}
