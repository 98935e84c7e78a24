/*
 * Reports, for any scope, that its data source does not run aggregate queries itself.
 */
package EldaVan;

/**
 * What the data source of a statement can do.
 */
public class StatementUtil
{
	/**
	 * True when the data source runs aggregate queries itself. The Talkdesk API has none, so
	 * aggregates are always computed by the engine.
	 */
	public static boolean isSupported(Scope scope)
	{
		return false;
	}
}
