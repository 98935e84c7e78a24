/*
 * A SystemModule that adds no procedures; its constructor ignores the provider.
 */
package EldaVan;

/**
 * The MySQL remoting server's system procedures: the server has none.
 */
public class MySqlSystemProcedures implements SystemModule
{
	public MySqlSystemProcedures(MySqlProvider provider)
	{
	}
}
