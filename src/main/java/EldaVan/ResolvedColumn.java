/*
 * Builds column nodes either from a select item, keeping its name and alias, or from a table
 * reference and a name, with a new column expression and no parent.
 */
package EldaVan;

/**
 * A column named in the statement, or one a * stands for.
 */
public class ResolvedColumn extends NamedItem
{
	/**
	 * The column of a select item; its table is the item's qualifier until the planner resolves it.
	 */
	public ResolvedColumn(SelectItem item, Node parent, ColumnRef tableRef)
	{
		super(item, parent, item.getName(), item.getAlias(), tableRef);
	}

	/**
	 * A column of a table by name.
	 */
	public ResolvedColumn(String name, ColumnRef tableRef)
	{
		super(new ColumnExpr(tableRef, name), null, name, null, tableRef);
	}
}
