package EldaVan;

/**
 * A subquery that does not name the outer query, used as a value (see ParameterNode.value).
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
		return value(context, row);
	}
}
