/*
 * Compares two rows key by key and returns at the first key that differs; rows with all keys equal
 * compare as 0.
 */
package EldaVan;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Orders rows by their sort keys, each ascending or descending with NULLs first or last. Numbers
 * compare by value, text ignoring case first, other values by their natural order.
 */
class RowComparator implements Comparator<Object[]>
{
	private final boolean[] descending;
	private final boolean[] nullsFirst;

	RowComparator(boolean[] descending, boolean[] nullsFirst)
	{
		this.descending = descending;
		this.nullsFirst = nullsFirst;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		for (int i = 0; i < descending.length; i++)
		{
			int c;
			if (a[i] == null || b[i] == null)
			{
				// Nulls are placed by nullsFirst alone, before the descending flip, so NULLS FIRST
				// or LAST holds in either direction. With nullsFirst true and a null a, the result
				// is -1; two nulls tie.
				c = a[i] == b[i] ? 0 : (a[i] == null) == nullsFirst[i] ? -1 : 1;
			}
			else
			{
				c = compareValues(a[i], b[i]);
				c = descending[i] ? -c : c;
			}
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
		{
			// Comparing BigDecimals built from the text lets numbers of different types compare by
			// value: Integer 2 against Double 2.0 gives 0.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof String && b instanceof String)
		{
			int c = ((String) a).compareToIgnoreCase((String) b);
			// The case-insensitive result decides first, and the case-sensitive one breaks ties,
			// so "a" and "A" get a fixed order instead of comparing equal.
			return c != 0 ? c : ((String) a).compareTo((String) b);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b))
		{
			return ((Comparable) a).compareTo(b);
		}
		// Values of unlike or non-comparable types fall back to comparing their text forms.
		return a.toString().compareTo(b.toString());
	}
}
