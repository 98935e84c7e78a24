/*
 * A PlanNode base for nodes that carry their own clauses. requiresOrder tells whether those nodes
 * depend on row order.
 */
package EldaVan;

/**
 * A node that carries clauses of its own, as a window function carries PARTITION BY and ORDER BY.
 */
public abstract class ClauseNode extends PlanNode
{
	protected ClauseNode(Node parent)
	{
		super(parent);
	}

	/**
	 * True when the result depends on the order of the rows, so an ORDER BY that repeats the
	 * partition cannot be dropped.
	 */
	public boolean requiresOrder()
	{
		return false;
	}
}
