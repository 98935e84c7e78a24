package EldaVan;

/**
 * Something the join planner plans statements for.
 */
public interface Plannable
{
	/**
	 * The number of statements planned for it.
	 */
	int getStatementCount();
}
