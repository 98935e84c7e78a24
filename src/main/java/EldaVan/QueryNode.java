/*
 * Base class for plan steps. The node, its result column and the execution context are fixed at
 * construction and exposed by getters. Callers use execute, which passes both states straight to
 * the subclass's resolve, so each step's logic lives in resolve.
 */
package EldaVan;

/**
 * A step of a statement's execution that gives the result of one node of the plan, as a result
 * column: it takes the state the step before it produced and returns its own.
 */
public abstract class QueryNode
{
	private final Node node;
	private final ColumnMeta column;
	private final ExecutionContext context;

	protected QueryNode(Node node, ColumnMeta column, ExecutionContext context)
	{
		this.node = node;
		this.column = column;
		this.context = context;
	}

	public Node getNode()
	{
		return node;
	}

	public ColumnMeta getColumn()
	{
		return column;
	}

	public ExecutionContext getContext()
	{
		return context;
	}

	/**
	 * Runs the step on the state of the step before it; the context state is that of the
	 * statement as a whole.
	 */
	public EvaluationState execute(EvaluationState parentResult, EvaluationState context) throws Exception
	{
		return resolve(parentResult, context);
	}

	/**
	 * Returns the state that the next step receives as its parent result.
	 */
	protected abstract EvaluationState resolve(EvaluationState parentResult, EvaluationState context) throws Exception;
}
