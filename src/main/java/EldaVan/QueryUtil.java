/*
 * Static helpers that keep no state.
 */
package EldaVan;

/**
 * Helpers for the tables and clauses of queries.
 */
public class QueryUtil
{
	/**
	 * True for a derived table whose query is a UNION.
	 */
	public static boolean isUnion(ColumnRef table)
	{
		return table.getSource() instanceof UnionSource;
	}

	/**
	 * The whole number a LIMIT or OFFSET gives, or 0 when there is none or it is no literal.
	 */
	public static int intValue(Expression value)
	{
		// The long is narrowed to int, keeping its low 32 bits, so 4294967301 gives 5.
		return value == null || !value.isLiteral() ? 0 : (int) value.getLiteral().getLong(0L);
	}
}
