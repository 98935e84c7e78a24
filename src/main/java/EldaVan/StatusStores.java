/*
 * Holds the single StatusStore the replication engine uses as its factory, created once when the
 * class loads.
 */
package EldaVan;

/**
 * The registered status store: the factory the replication engine makes its stores with.
 */
class StatusStores
{
	private static StatusStore current = new StatusTable();

	public static StatusStore getCurrent()
	{
		return current;
	}
}
