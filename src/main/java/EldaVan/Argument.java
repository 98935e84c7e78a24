package EldaVan;

/**
 * A value the run time computes for a row: a column, a literal, an operation or a function call.
 * Every node of the plan tree is one, so a node gives its value for a row of the joined tables.
 */
public interface Argument
{
	/**
	 * The value for the row, or null for SQL NULL.
	 */
	Object evaluate(ExecutionContext context, RowContext row) throws Exception;

	/**
	 * The SQL type of the values.
	 */
	DataType getType(ExecutionContext context) throws Exception;

	/**
	 * True when the value does not depend on any row.
	 */
	boolean isConstant() throws Exception;
}
