/*
 * Plan node for a correlated subquery used as a value; evaluate hands the work to
 * ParameterNode.value for the current row. The matched items become its children.
 */
package EldaVan;

import java.util.List;

/**
 * A correlated subquery used as a value: the list of the first values of its rows when it is the
 * list of an IN or NOT IN, else one value (see ParameterNode.value). The planner's singleItem
 * (there is a parent) does not tell that: a scalar subquery of the select list has no parent.
 */
public class InRowsNode extends ParameterNode
{
	public InRowsNode(boolean singleItem, List<MatchedItem> items, ParameterExpr parameter, String whereExpr,
		Node parent, boolean allowAnother, SchemaCatalog catalog, Scope scope)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
		for (MatchedItem item : items)
		{
			// Each matched item is added as a child with no name, in the order given.
			addChild(null, item);
		}
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// The result is whatever ParameterNode.value produces for this row and context.
		return value(context, row);
	}
}
