/*
 * Turns a table pattern into a case-insensitive regular expression and tests whole table names
 * against it.
 */
package EldaVan;

/**
 * A pattern of tables as "table=alias" ("*=*" for every table), where '*' stands for any text;
 * tables are matched by the table part.
 */
public class Wildcards
{
	private final java.util.regex.Pattern table;

	private Wildcards(String tablePattern)
	{
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps empty parts, so "abc*" gives "abc" and "". Each part is quoted so
		// only '*' acts as a wildcard, and since a quoted part is never empty, every part after
		// the first gets ".*" in front.
		for (String part : tablePattern.split("\\*", -1))
		{
			regex.append(regex.length() > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(part));
		}
		table = java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE);
	}

	public static Wildcards parse(String pattern)
	{
		int eq = pattern.indexOf('=');
		// Text after '=' (the alias) is ignored; with no '=' the whole string is the table
		// pattern.
		return new Wildcards(eq < 0 ? pattern : pattern.substring(0, eq));
	}

	public boolean matches(String tableName)
	{
		// A null name never matches; otherwise the whole name must fit, so "Con*" matches
		// "contacts" but not "MyContacts".
		return tableName != null && table.matcher(tableName).matches();
	}
}
