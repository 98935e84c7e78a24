/*
 * Records one flag telling whether the data source returns a table's rows already sorted by its
 * keys.
 */
package EldaVan;

/**
 * How the data source orders a table's rows.
 */
public class TableOrdering
{
	/** True when the rows come sorted by the table's keys. */
	public final boolean nativeOrder;

	public TableOrdering(boolean nativeOrder)
	{
		this.nativeOrder = nativeOrder;
	}
}
