/*
 * Parameter node that evaluates its subquery on the first call and returns that result for every
 * later row.
 */
package EldaVan;

/**
 * A subquery that does not name the outer query, used as a value (see ParameterNode.value); it
 * runs once, for the first row.
 */
public class SubqueryValueNode extends ParameterNode
{
	private Object value;
	/**
	 * A separate flag rather than a null check, so a null result is cached too and the subquery is
	 * not run again.
	 */
	private boolean done;

	public SubqueryValueNode(ParameterExpr parameter, String whereExpr, Node parent, boolean allowAnother,
		SchemaCatalog catalog, Scope scope)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		if (!done)
		{
			value = value(context, row);
			done = true;
		}
		return value;
	}
}
