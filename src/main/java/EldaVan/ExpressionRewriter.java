/*
 * Callers check canRewrite before asking rewrite to turn an item into an expression.
 */
package EldaVan;

/**
 * Rewrites an item of a query into another expression, when canRewrite accepts it.
 */
interface ExpressionRewriter
{
	Expression rewrite(SelectItem item) throws Exception;

	boolean canRewrite(SelectItem item);
}
