package EldaVan;

/**
 * A subquery that does not name the outer query, used as one value: the first value of its only
 * row, or NULL.
 */
public class SubqueryValueNode extends ParameterNode
{
	public SubqueryValueNode(ParameterExpr parameter, String whereExpr, Node parent, boolean allowAnother,
		SchemaCatalog catalog, Scope scope)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object[] values = singleRow(context, row);
		return values == null || values.length == 0 ? null : values[0];
	}
}
