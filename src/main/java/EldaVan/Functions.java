package EldaVan;

/**
 * Names of functions the planner makes up itself.
 */
public class Functions
{
	/** PIVOT_PAIR(pivot column, value): the pair a pivot aggregation collects. */
	public static final String PIVOT_PAIR = "_@@@PIVOT_PAIR@@@_";
}
