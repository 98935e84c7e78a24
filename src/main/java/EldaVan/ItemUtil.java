/*
 * Gives a static check for window calls in a select list.
 */
package EldaVan;

/**
 * Helpers for select lists.
 */
public class ItemUtil
{
	/**
	 * True when an item of the list is a window call (has OVER).
	 */
	public static boolean hasOverClause(SyntaxItemList<SelectItem> items)
	{
		// A null list counts as having no window call.
		if (items != null)
		{
			for (SelectItem item : items)
			{
				if (item instanceof FunctionItem && ((FunctionItem) item).getOver() != null)
				{
					return true;
				}
			}
		}
		return false;
	}
}
