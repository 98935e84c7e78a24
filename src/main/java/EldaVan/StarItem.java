/*
 * Represents a star column whose name is always *, with or without a qualifying table.
 */
package EldaVan;

/**
 * * or t.* in a select list or in COUNT(*).
 */
public class StarItem extends ColumnExpr
{
	public StarItem()
	{
		super((ColumnRef) null, "*");
	}

	public StarItem(ColumnRef table)
	{
		super(table, "*");
	}
}
