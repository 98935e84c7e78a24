/*
 * Recognises a bare SELECT of one of a fixed set of function calls by exact, case-insensitive text
 * and returns the matching constant.
 */
package EldaVan;

/**
 * The MySQL functions the remoting server answers from the session, alone or beside other select items.
 */
public class SystemFunctions
{
	public static final String CONNECTION_ID = "CONNECTION_ID()";
	public static final String CURRENT_USER = "CURRENT_USER()";
	public static final String DATABASE = "DATABASE()";
	public static final String VERSION = "VERSION()";
	public static final String LAST_INSERT_ID = "LAST_INSERT_ID()";
	public static final String SCOPE_IDENTITY = "SCOPE_IDENTITY()";
	public static final String USER = "USER()";
	private static final String[] ALL = { CONNECTION_ID, CURRENT_USER, DATABASE, VERSION, LAST_INSERT_ID, SCOPE_IDENTITY, USER };

	/**
	 * The function a statement selects when it is a SELECT without FROM of one such function, else
	 * null.
	 */
	public static String functionOf(SqlVisitor statement)
	{
		// Null unless there is exactly one select item and no FROM: SELECT version() yields
		// VERSION(), while SELECT VERSION() FROM t yields null.
		if (statement == null || statement.from() != null || statement.items() == null || statement.items().size() != 1)
		{
			return null;
		}
		return functionOf(statement.items().get(0).getText());
	}

	/**
	 * The function a select item's text calls, else null.
	 */
	public static String functionOf(String text)
	{
		// The text must match the whole constant, parentheses included, so 'version ()' with a
		// blank matches nothing. The upper-case constant is returned whatever the input's case.
		for (String function : ALL)
		{
			if (function.equalsIgnoreCase(text))
			{
				return function;
			}
		}
		return null;
	}
}
