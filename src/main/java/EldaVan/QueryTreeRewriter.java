/*
 * Base of the rewriting passes over a query tree. All rewriters of a chain share one error list,
 * which subclasses reach through the protected errors field.
 */
package EldaVan;

import java.util.List;

/**
 * A rewriter of the query tree, one of a chain: it is made for the rewriter that runs it (or
 * null) and adds what fails to the shared errors.
 */
abstract class QueryTreeRewriter
{
	protected final List<Exception> errors;

	protected QueryTreeRewriter(QueryTreeRewriter parent, List<Exception> errors)
	{
		this.errors = errors;
	}

	/**
	 * Rewrites the statement in place; parent tells where it stands in the tree.
	 */
	public abstract void rewrite(SqlVisitor tree, QueryContext context, ParentInfo parent) throws Exception;
}
