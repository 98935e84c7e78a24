/*
 * Sorts a LIKE pattern into one of five shapes so that a simple match can be turned into a plain
 * text comparison.
 */
package EldaVan;

/**
 * Tells the shape of a LIKE pattern: '%x%' contains, 'x%' starts with, '%x' ends with, 'x' is
 * exact; a pattern with other wildcards ('_', '%' inside, escapes) is Other.
 */
public class LikePatterns
{
	public enum PatternKind
	{
		Contains, StartsWith, EndsWith, Exact, Other
	}

	public static PatternKind classify(String pattern)
	{
		if (pattern == null)
		{
			return PatternKind.Other;
		}
		boolean leading = pattern.startsWith("%");
		// The length check stops a lone "%" from counting as both leading and trailing.
		boolean trailing = pattern.length() > (leading ? 1 : 0) && pattern.endsWith("%");
		String inner = pattern.substring(leading ? 1 : 0, pattern.length() - (trailing ? 1 : 0));
		// An empty inner text is Other: "%", "%%" and "" all fall here. '[' and '\' also give
		// Other.
		if (inner.length() == 0 || inner.indexOf('%') >= 0 || inner.indexOf('_') >= 0 || inner.indexOf('[') >= 0 || inner.indexOf('\\') >= 0)
		{
			return PatternKind.Other;
		}
		// Examples: "%ab%" is Contains, "ab%" StartsWith, "%ab" EndsWith, "ab" Exact.
		return leading && trailing ? PatternKind.Contains : trailing ? PatternKind.StartsWith : leading ? PatternKind.EndsWith : PatternKind.Exact;
	}
}
