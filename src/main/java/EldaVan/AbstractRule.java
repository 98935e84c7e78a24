/*
 * Base of the rewrite rules. apply routes a WHERE clause that is a Condition to visitCriteria,
 * whose default does nothing, so a subclass overrides one of them and picks one of the candidate
 * tests as its gate. The errors list is shared with the caller and appended to, never replaced.
 */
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
	/**
	 * The context of the query the rule runs on.
	 */
	protected final QueryContext root;

	/**
	 * The rule type is not stored.
	 */
	protected AbstractRule(RewriteRuleType type, QueryContext context, List<Exception> errors)
	{
		this.errors = errors;
		this.root = context;
	}

	public void apply(SqlVisitor node, QueryContext context)
	{
		// A WHERE clause of any other Expression kind, or no WHERE clause, leaves the statement
		// untouched.
		if (node.getCondition() instanceof Condition)
		{
			visitCriteria(node, (Condition) node.getCondition());
		}
	}

	public void visitCriteria(SqlVisitor statement, Condition criteria)
	{
	}

	/**
	 * By default a rule runs on queries.
	 */
	protected boolean matches(SqlVisitor node)
	{
		return node instanceof RowSource;
	}

	/**
	 * Queries and statements with a WHERE clause may hold IN lists.
	 */
	protected boolean isInListCandidate(SqlVisitor node)
	{
		// Unlike matches, this also admits a statement that is not a query, as long as it has a
		// WHERE clause.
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

	/**
	 * Any query or statement with a WHERE clause may hold a NOT.
	 */
	protected boolean isApplicable(SqlVisitor node)
	{
		return isInListCandidate(node);
	}

	/**
	 * A SELECT over one named table (no join, no derived table) with a WHERE clause.
	 */
	protected boolean isCandidate(SqlVisitor node)
	{
		// Rejects joins, derived tables and virtual tables, so the WHERE clause refers to exactly
		// one stored table.
		return node instanceof SelectStatement && ((SelectStatement) node).getTables().size() == 1 && node.from().isTable()
			&& node.from().getJoin() == null && node.getCondition() != null && !TableChecks.isVirtualTable(node.from().getName());
	}
}
