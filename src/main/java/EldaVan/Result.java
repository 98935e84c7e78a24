package EldaVan;

/**
 * The result of a statement: rows with their columns, or the count of the rows an update changed,
 * and the values of output parameters. next moves to the next row.
 */
public interface Result extends QueryCursor
{
	/**
	 * The columns of the rows; none for an update count.
	 */
	ColumnMeta[] getColumns() throws ConfigException;

	/**
	 * The value of a column (from 0) of the current row, converted to the JDBC type.
	 */
	Object getValue(int column, int sqlType) throws Exception;

	/**
	 * The count of rows an update changed; -2 (Statement.SUCCESS_NO_INFO) for rows of a query.
	 */
	int getStatusCode();

	/**
	 * The values of the output parameters, or null.
	 */
	Object[] getOutputs();
}
