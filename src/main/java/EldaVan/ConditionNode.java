/*
 * Plan node that wraps a condition: it reports a fixed type, shows the condition as SQL text, and
 * derives its clause flags from its join and the allowAnother flag.
 */
package EldaVan;

/**
 * A condition of the plan (comparison, AND/OR, NOT): a BOOLEAN value that filters the rows of its
 * ON clause, or else of WHERE or HAVING.
 */
public abstract class ConditionNode<C extends Condition> extends PlanNode
{
	protected final C condition;
	private final JoinSpec join;
	private final boolean allowAnother;

	/**
	 * The join is that of the ON clause the condition belongs to, or null.
	 */
	protected ConditionNode(C condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(parent);
		this.condition = condition;
		this.join = join;
		this.allowAnother = allowAnother;
	}

	public C getCondition()
	{
		return condition;
	}

	/**
	 * The join of the ON clause the condition belongs to, or null.
	 */
	public JoinSpec getJoin()
	{
		return join;
	}

	@Override
	protected int clauseFlags()
	{
		// Passes the join and allowAnother given at construction to the inherited conditionFlags,
		// so a node with a join is flagged for its ON clause and one without for another clause.
		return conditionFlags(join, allowAnother);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// A new type object is built on each call and the context is not read, so every condition
		// node reports the same type.
		return new TypeFactory().create(16, (Integer) null, null, null);
	}

	@Override
	public String getDisplayText()
	{
		// Formats the wrapped condition through the shared SqlWriter instance, so the text is the
		// condition's SQL and not a description of the node.
		return SqlWriter.instance().format(condition);
	}
}
