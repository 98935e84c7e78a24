/*
 * Pairs a joined table with a later table that its ON condition names. JoinPlanner.findInversion
 * builds one for the first such case it meets.
 */
package EldaVan;

/**
 * An ON condition of a table that names a table joined after it.
 */
public class InversionInfo
{
	private final ColumnRef table;
	private final ColumnRef laterTable;

	public InversionInfo(ColumnRef table, ColumnRef laterTable)
	{
		this.table = table;
		this.laterTable = laterTable;
	}

	public ColumnRef getTable()
	{
		return table;
	}

	public ColumnRef getLaterTable()
	{
		return laterTable;
	}
}
