package EldaVan;

/**
 * The handle of a query's execution, as a tracer sees it.
 */
public interface QueryHandle
{
	/**
	 * The command being run, or null before one is prepared.
	 */
	QueryCommand getCommand();
}
