/*
 * Fluent builder. copyOf must be called first, because alias and build work on the copied item,
 * and alias throws NullPointerException before copyOf.
 */
package EldaVan;

/**
 * Builds a select item as a copy of another with some parts changed.
 */
public class ColumnBuilder
{
	private SelectItem item;

	/**
	 * Starts from a copy of the item.
	 */
	public ColumnBuilder copyOf(SelectItem item)
	{
		// The clone keeps later alias calls from changing the caller's item.
		this.item = (SelectItem) item.clone();
		return this;
	}

	public ColumnBuilder alias(String alias)
	{
		item.setAlias(alias);
		return this;
	}

	public SelectItem build()
	{
		return item;
	}
}
