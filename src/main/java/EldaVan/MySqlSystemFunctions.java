/*
 * Adds no functions of its own to the system modules; the constructor takes the provider and does
 * not keep it.
 */
package EldaVan;

/**
 * The MySQL remoting server's system functions: they are answered from the session (see SystemFunctions), not from tables.
 */
public class MySqlSystemFunctions implements SystemModule
{
	public MySqlSystemFunctions(MySqlProvider provider)
	{
	}
}
