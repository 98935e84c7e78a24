package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A correlated subquery used as a value: one value when it stands as an operand, else the list of
 * the first values of its rows.
 */
public class InRowsNode extends ParameterNode
{
	private final boolean singleItem;

	public InRowsNode(boolean singleItem, List<MatchedItem> items, ParameterExpr parameter, String whereExpr,
		Node parent, boolean allowAnother, SchemaCatalog catalog, Scope scope)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
		this.singleItem = singleItem;
		for (MatchedItem item : items)
		{
			addChild(null, item);
		}
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		if (singleItem)
		{
			Object[] values = singleRow(context, row);
			return values == null || values.length == 0 ? null : values[0];
		}
		List<Object> values = new ArrayList<Object>();
		for (Object[] r : rows(context, row))
		{
			values.add(r.length == 0 ? null : r[0]);
		}
		return values;
	}
}
