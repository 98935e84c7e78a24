/*
 * Static helpers for names: wildcard matching, hexadecimal parsing and case-insensitive equality.
 */
package EldaVan;

/**
 * Text helpers for names and configuration values.
 */
public class TextUtil
{
	/**
	 * Matches a name against a filter in which '*' stands for any run of characters and '?' for
	 * one character, ignoring case. A null or empty filter matches every name.
	 */
	public static boolean matches(String name, String filter)
	{
		if (filter == null || filter.length() == 0)
		{
			return true;
		}
		if (name == null)
		{
			return false;
		}
		// Each filter character becomes a regex piece: '*' becomes ".*", '?' becomes '.', and
		// anything else is quoted, so a '.' matches only itself; "ord*.c?v" matches "Orders.csv".
		StringBuilder regex = new StringBuilder();
		for (char c : filter.toCharArray())
		{
			if (c == '*')
			{
				regex.append(".*");
			}
			else if (c == '?')
			{
				regex.append('.');
			}
			else
			{
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets '*' and '?' also cover line breaks, and matches requires the whole name to
		// fit the filter.
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
			.matcher(name).matches();
	}

	/**
	 * Parses a hexadecimal number without prefix.
	 */
	public static long parseHex(String s)
	{
		// "ff" gives 255; a prefix such as "0x" or a value beyond the range of a signed long
		// throws NumberFormatException.
		return Long.parseLong(s, 16);
	}

	/**
	 * True when two names are the same, ignoring case.
	 */
	public static boolean namesMatch(String a, String b)
	{
		return StringUtils.equalsIgnoreCase(a, b);
	}
}
