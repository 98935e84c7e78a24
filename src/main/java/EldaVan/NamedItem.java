/*
 * Base for result columns that carry their own name. Its copy makes a duplicate through the
 * superclass, then carries the bound index, the metadata and the table reference over to it.
 */
package EldaVan;

/**
 * A column item that carries its own name: a column named in a select list, a literal or a value
 * of a subquery.
 */
public abstract class NamedItem extends ResultColumn
{
	/** The table alias of items that belong to no table of the query. */
	public static final String HIDDEN_NAME = "#hidden";

	protected NamedItem(Expression expression, Node parent, String name, String alias, ColumnRef tableRef)
	{
		super(expression, parent, name, alias, tableRef);
	}

	/**
	 * True for an item that stands for a select-list item computed elsewhere (a function or
	 * subquery result), not for a table column.
	 */
	public boolean isAliasRef()
	{
		// Items count as table columns unless a subclass overrides this.
		return false;
	}

	/**
	 * A new item like this one.
	 */
	protected NamedItem duplicate() throws Exception
	{
		// The cast needs super.copy to return a NamedItem; anything else throws, and copy wraps
		// that exception.
		return (NamedItem) super.copy();
	}

	@Override
	public ResultColumn copy()
	{
		try
		{
			NamedItem copy = duplicate();
			// Only a bound item is rebound, so an unbound one stays unbound in the copy.
			if (getMeta() != null)
			{
				copy.bind(getBoundIndex(), getMeta());
			}
			copy.setTableRef(getTableRef());
			return copy;
		}
		catch (Exception e)
		{
			// copy declares no checked exception, so failures come wrapped in
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
