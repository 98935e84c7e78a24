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
}
