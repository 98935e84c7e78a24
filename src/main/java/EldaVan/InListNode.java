package EldaVan;

import java.util.List;

/**
 * EXISTS (subquery): TRUE when the subquery has a row for the row of the outer query.
 */
public class InListNode extends ListNode
{
	private final ParameterExpr parameter;
	private final boolean allowAnother;
	private final SchemaCatalog catalog;
	private final Scope scope;

	public InListNode(List<MatchedItem> items, ParameterExpr parameter, String whereExpr, Node parent,
		boolean allowAnother, SchemaCatalog catalog, Scope scope)
	{
		super(parameter, parent, whereExpr != null ? whereExpr : "EXISTS");
		this.parameter = parameter;
		this.allowAnother = allowAnother;
		this.catalog = catalog;
		this.scope = scope;
		for (MatchedItem item : items)
		{
			addChild(null, item);
		}
	}

	public ParameterExpr getParameter()
	{
		return parameter;
	}

	@Override
	protected int clauseFlags()
	{
		return conditionFlags(null, allowAnother);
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
		return Boolean.valueOf(!rows(context, row).isEmpty());
	}

	@Override
	public String getDisplayText()
	{
		return "EXISTS " + SqlWriter.instance().format(parameter);
	}
}
