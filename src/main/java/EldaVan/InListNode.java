/*
 * Plan node that evaluates to TRUE when the subquery returns at least one row. Its children are
 * the matched items passed to the constructor. With no children the subquery is treated as
 * uncorrelated: it runs once and the answer is cached. Otherwise it runs again for every outer
 * row. Subclasses reuse rows to get at the subquery's rows themselves.
 */
package EldaVan;

import java.util.List;

/**
 * EXISTS (subquery): TRUE when the subquery has a row for the row of the outer query.
 */
public class InListNode extends ListNode
{
	private final ParameterExpr parameter;
	private final JoinSpec join;
	private final boolean allowAnother;
	private final SchemaCatalog catalog;
	private final Scope scope;
	/** The answer of an uncorrelated subquery, which runs once. */
	private Boolean uncorrelated;

	public InListNode(List<MatchedItem> items, ParameterExpr parameter, String whereExpr, Node parent,
		JoinSpec join, boolean allowAnother, SchemaCatalog catalog, Scope scope)
	{
		// When whereExpr is null, the node's text falls back to EXISTS.
		super(parameter, parent, whereExpr != null ? whereExpr : "EXISTS");
		this.parameter = parameter;
		this.join = join;
		this.allowAnother = allowAnother;
		this.catalog = catalog;
		this.scope = scope;
		for (MatchedItem item : items)
		{
			// The matched items become the children, and whether there are any children decides
			// below whether the subquery is correlated.
			addChild(null, item);
		}
	}

	public ParameterExpr getParameter()
	{
		return parameter;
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
		return conditionFlags(join, allowAnother);
	}

	/**
	 * The rows of the subquery for the row.
	 */
	protected List<Object[]> rows(ExecutionContext context, RowContext row) throws Exception
	{
		return context.runSubquery(parameter.getSource(), row);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		if (getChildren().isEmpty())
		{
			// With no children, the subquery runs once with a null row and the answer is cached in
			// uncorrelated, so later rows reuse it and a second run never happens.
			return uncorrelated != null ? uncorrelated : (uncorrelated = Boolean.valueOf(!rows(context, null).isEmpty()));
		}
		// A correlated subquery runs again for each outer row.
		return Boolean.valueOf(!rows(context, row).isEmpty());
	}

	@Override
	public String getDisplayText()
	{
		return "EXISTS " + SqlWriter.instance().format(parameter);
	}
}
