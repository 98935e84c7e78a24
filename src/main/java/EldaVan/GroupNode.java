/*
 * Base of aggregate plan nodes: it reports itself as aggregate and marked, never constant, and
 * refusing a star argument. groupItems picks, from the items under the aggregate, the ones it
 * groups over.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate: its value comes from the rows of a group, not from one row. The planner groups the
 * items under it apart from the items of the row.
 */
public abstract class GroupNode extends PlanNode implements ExprNodeTail
{
	protected GroupNode(Node parent)
	{
		super(parent);
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}

	@Override
	public boolean isMarked()
	{
		return true;
	}

	@Override
	public boolean acceptsStar()
	{
		return false;
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * The items the aggregate runs over, of the given items under it: those that are no constant.
	 */
	public List<Node> groupItems(List<Node> items) throws Exception
	{
		// Only non-constant items are kept, in their order; for example, the items [a, 1, b] give
		// [a, b], and an empty list gives an empty list.
		List<Node> result = new ArrayList<Node>();
		for (Node item : items)
		{
			if (!item.isConstant())
			{
				result.add(item);
			}
		}
		return result;
	}
}
