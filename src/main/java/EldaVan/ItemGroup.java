/*
 * Collects the result columns that share one column name, so that a lookup by that name can tell
 * whether the name points to a single table.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The column items of a query that name one column of one table.
 */
public class ItemGroup
{
	private final List<ResultColumn> items = new ArrayList<ResultColumn>();

	public List<ResultColumn> getItems()
	{
		return items;
	}

	/**
	 * Adds an item, recording in it this group, the table it was registered for and its order.
	 */
	public void addItem(int table, int order, ResultColumn item)
	{
		// The item is given its group, table index and order before it joins the list, so every
		// listed item links back to this group.
		item.assign(this, table, order);
		items.add(item);
	}

	/**
	 * True when the items were registered for more than one table, so the name does not tell
	 * which is meant.
	 */
	public boolean isAmbiguous()
	{
		for (ResultColumn item : items)
		{
			// Every item is compared with the first one, and an empty group is never ambiguous.
			// Example: table indexes 0, 0, 1 give true at the third item.
			if (item.getTableIndex() != items.get(0).getTableIndex())
			{
				return true;
			}
		}
		return false;
	}
}
