package EldaVan;

/**
 * Tells aggregate calls apart.
 */
public class AggregateUtil
{
	/**
	 * True for a call of an aggregate function without OVER.
	 */
	public static boolean isAggregate(SelectItem item)
	{
		return item instanceof FunctionItem && ((FunctionItem) item).getOver() == null
			&& StatementPlanner.isAggregateName(item.getName());
	}
}
