/*
 * Maps columns and values to the API's spelling. The name comes from the column's properties in
 * fallback order, and values are matched against a list of accepted values, ignoring case.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and values as the API writes them.
 */
public class ODataNames
{
	/**
	 * The name the API knows a column by, in filters, sorting and route placeholders: its
	 * filtername, else its internalname, else its name.
	 */
	public static String fieldName(ColumnMeta column)
	{
		return StringUtils.orDefault(column.getProperty("other:filtername"),
			StringUtils.orDefault(column.getProperty("other:internalname"), column.getName()));
	}

	/**
	 * The accepted value that equals the value ignoring case, as the API spells it; else the value.
	 */
	public static String matchValue(String[] accepted, String value)
	{
		for (String a : accepted)
		{
			// Only the accepted entries are trimmed. With the accepted entry " Active", the value
			// "active" gives "Active", but " active" matches nothing and is returned as it is.
			if (a.trim().equalsIgnoreCase(value))
			{
				return a.trim();
			}
		}
		return value;
	}

	/**
	 * The values that are accepted (ignoring case), spelled as the API does when its values are
	 * case-sensitive; the others can match no row and are left out.
	 */
	public static List<String> matchValues(String[] accepted, List<String> values, boolean caseSensitive)
	{
		List<String> matched = new ArrayList<String>();
		for (String value : values)
		{
			// The first accepted match ends the inner loop. A value given twice is kept twice, and
			// with caseSensitive false the caller's spelling is kept.
			for (String a : accepted)
			{
				if (a.trim().equalsIgnoreCase(value))
				{
					matched.add(caseSensitive ? a.trim() : value);
					break;
				}
			}
		}
		return matched;
	}
}
