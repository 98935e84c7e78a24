/*
 * Compares names with String.CASE_INSENSITIVE_ORDER, so names that differ only in case compare as
 * equal.
 */
package EldaVan;

import java.util.Comparator;

/**
 * Orders names ignoring case.
 */
public class NameComparator implements Comparator<String>
{
	@Override
	public int compare(String a, String b)
	{
		return String.CASE_INSENSITIVE_ORDER.compare(a, b);
	}
}
