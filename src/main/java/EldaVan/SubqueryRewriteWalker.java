/*
 * Visitor that stops at each nested query node and passes it to QueryTreeRewriter.rewrite. Each
 * call gets the shared context and a ParentInfo built from the given parent and that node.
 */
package EldaVan;

import java.util.List;

/**
 * Hands each query nested in a SELECT (WITH definitions, derived tables, subqueries) to a
 * QueryTreeRewriter, with a ParentInfo under the given one.
 */
class SubqueryRewriteWalker extends SqlRewriter
{
	private final QueryTreeRewriter rewriter;
	private final QueryContext context;
	private final ParentInfo parent;

	SubqueryRewriteWalker(QueryTreeRewriter rewriter, List<Exception> errors, QueryContext context, ParentInfo parent)
	{
		this.rewriter = rewriter;
		this.context = context;
		this.parent = parent;
	}

	void walk(SelectStatement select) throws Exception
	{
		visitChildren(select);
	}

	@Override
	protected boolean visitNode(SqlVisitor node) throws Exception
	{
		// The cast throws ClassCastException for a node that is not a RowSource.
		rewriter.rewrite(node, context, ParentInfo.create(parent, (RowSource) node));
		return false;
	}
}
