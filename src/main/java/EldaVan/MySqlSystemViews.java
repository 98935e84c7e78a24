/*
 * A SystemModule that adds no views; its constructor ignores the provider.
 */
package EldaVan;

/**
 * The MySQL remoting server's system views: the server has none.
 */
public class MySqlSystemViews implements SystemModule
{
	public MySqlSystemViews(MySqlProvider provider)
	{
	}
}
