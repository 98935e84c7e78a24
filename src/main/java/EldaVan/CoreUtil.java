/*
 * Static helpers, most of which pass null through instead of throwing, plus number parsing with a
 * default, sorting of table keys and base64url encoding.
 */
package EldaVan;

/**
 * Null-safe string helpers.
 */
public class CoreUtil
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static String toUpper(String s)
	{
		return s == null ? null : s.toUpperCase();
	}

	/**
	 * Removes leading and trailing white space.
	 */
	public static String strip(String s)
	{
		return s == null ? null : s.trim();
	}

	public static String replace(String s, String target, String replacement)
	{
		return s == null ? null : s.replace(target, replacement);
	}

	/**
	 * Returns the index of the first element equal to value, or -1.
	 */
	public static int indexOf(String[] values, String value)
	{
		// Matching uses equals, so a null value finds the first null element; a null array throws.
		return java.util.Arrays.asList(values).indexOf(value);
	}

	/**
	 * Returns the keys of a table as text, sorted ascending or descending; none for a null table.
	 */
	public static java.util.List<String> sortedKeys(java.util.Hashtable<?, ?> table, boolean ascending)
	{
		java.util.List<String> keys = new java.util.ArrayList<String>();
		if (table != null)
		{
			for (Object key : table.keySet())
			{
				keys.add(String.valueOf(key));
			}
		}
		// Sorting is on the text, so keys 10 and 9 come out as "10", "9".
		java.util.Collections.sort(keys);
		if (!ascending)
		{
			java.util.Collections.reverse(keys);
		}
		return keys;
	}

	public static java.util.Date now()
	{
		return new java.util.Date();
	}

	/**
	 * Parses a whole number; null or unparsable text gives the default.
	 */
	public static long toLong(String s, long defaultValue)
	{
		try
		{
			// Text is trimmed first, so " 42 " gives 42; text that overflows a long, such as
			// "9223372036854775808", gives the default.
			return s == null ? defaultValue : Long.parseLong(s.trim());
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Encodes the UTF-8 bytes of a text as unpadded base64url (RFC 4648, section 5).
	 */
	public static String base64UrlEncode(String s)
	{
		// A null text throws, unlike the null-tolerant helpers above.
		return base64UrlEncodeBytes(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static String base64UrlEncodeBytes(byte[] data)
	{
		// Padding is dropped, so "a" encodes to "YQ", not "YQ==".
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
