/*
 * Describes one planned table read: PlanRunner.tableRows sends each statement from getStatements
 * to the table's provider, and traces a merge when there are several.
 */
package EldaVan;

/**
 * The statements one table is read with, and how their rows come back.
 */
public interface PlanResult
{
	SqlParser[] getStatements();

	/**
	 * True when the rows of the statements must be merged.
	 */
	boolean isMerged();

	/**
	 * The number of rows the statements give, or -1 when not known.
	 */
	int getRowCount();

	/**
	 * True when the statements return the rows in the order of the query's ORDER BY.
	 */
	boolean isFlagged();
}
