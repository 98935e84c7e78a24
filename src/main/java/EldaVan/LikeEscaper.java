/*
 * Reduces a LIKE pattern to the text the API searches for by dropping one leading and one trailing
 * '%'.
 */
package EldaVan;

/**
 * Turns a LIKE pattern into the plain text the API searches for: the text between the leading
 * and trailing '%'.
 */
public class LikeEscaper
{
	public static String toPlainValue(String pattern)
	{
		if (pattern == null)
		{
			return null;
		}
		int start = pattern.startsWith("%") ? 1 : 0;
		// The length check keeps one '%' from being removed twice: "%abc%" gives "abc", and "%"
		// gives "". '%' and '_' inside the text are left as they are.
		int end = pattern.length() > start && pattern.endsWith("%") ? pattern.length() - 1 : pattern.length();
		return pattern.substring(start, end);
	}
}
