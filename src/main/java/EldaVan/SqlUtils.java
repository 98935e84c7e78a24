/*
 * Builds the error raised for a GROUP BY or ORDER BY item that is not in the select list.
 * validateItem throws it on every call and writes the item with a default-dialect SqlWriter.
 */
package EldaVan;

/**
 * Checks on the items of a SELECT.
 */
public class SqlUtils
{
	/**
	 * Fails for an item of a GROUP BY or ORDER BY that stands for no item of the select list (in
	 * strict mode, such an item is not added to the query).
	 */
	public static void validateItem(SelectItem item, QueryContext queryContext, ClauseType clause) throws Exception
	{
		// Any clause other than Grouping is named ORDER BY in the message.
		throw ErrorFactory.create(new ErrorRecord(393217, (clause == ClauseType.Grouping ? "GROUP BY" : "ORDER BY") + " item '"
			+ SqlWriter.instance().format(item) + "' must appear in the select list."));
	}
}
