/*
 * Classifies FROM tables by case-insensitive name checks: the FROM-less dummy table, the
 * NATIVEQUERY table function whose text is passed to the data source, and every other table
 * function, which the engine runs itself.
 */
package EldaVan;

/**
 * Kinds of tables the planner treats apart.
 */
public class TableChecks
{
	/**
	 * True for the table a SELECT without FROM reads: it has no FROM clause of its own.
	 */
	public static boolean isVirtualTable(String tableName)
	{
		return "#dummy".equalsIgnoreCase(tableName);
	}

	/**
	 * True for NATIVEQUERY('...'), whose text goes to the data source as it is.
	 */
	public static boolean isNativeFunction(ColumnRef table)
	{
		// isTableFunction is tested first, so getFunction is only called on a table that has a
		// function.
		return table.isTableFunction() && "NATIVEQUERY".equalsIgnoreCase(table.getFunction().getName());
	}

	/**
	 * True for a table function the engine runs itself (TableFunction): any but NATIVEQUERY.
	 */
	public static boolean isEngineFunction(ColumnRef table)
	{
		// Defined by exclusion, so any function name other than NATIVEQUERY counts as an engine
		// function.
		return table.isTableFunction() && !isNativeFunction(table);
	}
}
