package EldaVan;

import java.util.List;

/**
 * A rule of the rewrite pass the engine runs on a query before planning it: apply rewrites the
 * statement when matches accepts it, and adds what fails to errors instead of throwing it. By
 * default apply hands the criteria (the WHERE condition) to visitCriteria.
 */
abstract class AbstractRule
{
	protected final List<Exception> errors;

	protected AbstractRule(RewriteRuleType type, QueryContext context, List<Exception> errors)
	{
		this.errors = errors;
	}

	public void apply(SqlVisitor node, QueryContext context)
	{
		if (node.getCondition() instanceof Condition)
		{
			visitCriteria(node, (Condition) node.getCondition());
		}
	}

	public void visitCriteria(SqlVisitor statement, Condition criteria)
	{
	}

	protected abstract boolean matches(SqlVisitor node);

	/**
	 * Queries and statements with a WHERE clause may hold IN lists.
	 */
	protected boolean isInListCandidate(SqlVisitor node)
	{
		return node instanceof RowSource || node.getCondition() != null;
	}

	/**
	 * A statement other than a query may compare with INTERVAL arithmetic in its WHERE clause.
	 */
	protected boolean isIntervalCandidate(SqlVisitor node)
	{
		return node.getCondition() != null;
	}

	/**
	 * True for a statement with criteria.
	 */
	protected boolean appliesTo(SqlVisitor node)
	{
		return node.getCondition() instanceof Condition;
	}
}
