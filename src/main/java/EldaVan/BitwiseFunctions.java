/*
 * Combines two AggregateRef values with a bitwise AND. A missing or NULL side makes the result
 * NULL.
 */
package EldaVan;

/**
 * Bitwise operations on literal values.
 */
public class BitwiseFunctions
{
	/**
	 * a &amp; b on whole numbers, as a bigint; NULL when either side is missing or NULL.
	 */
	public static AggregateRef bitwiseAnd(AggregateRef a, AggregateRef b)
	{
		if (a == null || b == null || a.isNull() || b.isNull())
		{
			return AggregateRef.nullValue();
		}
		return new AggregateRef(-5, Long.valueOf(a.getLong(0L) & b.getLong(0L)), null);
	}
}
