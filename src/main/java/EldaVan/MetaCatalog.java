/*
 * Holds one shared instance that reports the engine's own metadata; getVirtualColumns hands out a
 * new empty array on each call.
 */
package EldaVan;

/**
 * Metadata the engine defines itself.
 */
public class MetaCatalog
{
	private static final MetaCatalog INSTANCE = new MetaCatalog();

	public static MetaCatalog getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The columns of the table a SELECT without FROM reads: it has none.
	 */
	public ColumnMeta[] getVirtualColumns()
	{
		return new ColumnMeta[0];
	}
}
