package EldaVan;

/**
 * Writes the SQL of a table constraint over the columns of a table.
 */
abstract class ConstraintBuilder
{
	/**
	 * The constraint's SQL, or null when the columns call for none.
	 */
	public abstract String build(SyntaxItemList<ColumnInfo> columns) throws Exception;
}
