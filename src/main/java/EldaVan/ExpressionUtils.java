/*
 * Static test that tells system variable references apart from other expressions.
 */
package EldaVan;

/**
 * Helpers on expressions of MySQL statements.
 */
public class ExpressionUtils
{
	/**
	 * True for a reference to a system variable (@@name).
	 */
	public static boolean isVariableReference(Expression expression)
	{
		// Only a parameter literal whose name starts with @@ qualifies; any other node gives
		// false.
		return expression instanceof LiteralExpr && ((LiteralExpr) expression).isParameter()
			&& ((LiteralExpr) expression).getName().startsWith("@@");
	}
}
