/*
 * One plan node for a GROUP BY, PARTITION BY or ORDER BY, whose children are the item nodes. A map
 * from child node to its ORDER BY item follows the children through replaceChild, and refresh
 * drops the entries of nodes that are gone. bindPositions turns numeric ORDER BY positions into
 * the select-list nodes they name and records them by position. findItemAt and findHiddenItem then
 * read that record, so they only find something after binding. Detached children move to the
 * consumed list rather than vanishing.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A GROUP BY or an ORDER BY clause of a query (or the PARTITION BY and ORDER BY of a window), with
 * the nodes of its items as children. A GROUP BY whose rows the ORDER BY only repeats carries the
 * ORDER BY too: its matching items are detached into the consumed items and still group.
 */
public class SelectNode extends PlanNode
{
	private final SyntaxItemList<Expression> groupList;
	private final SyntaxItemList<OrderItem> orderList;
	/**
	 * Keyed by child node; a Hashtable, so neither keys nor items may be null.
	 */
	private Hashtable<PlanNode, OrderItem> orderItems = new Hashtable<PlanNode, OrderItem>();
	/**
	 * Every detached child ends up here, in the order detached.
	 */
	private final List<PlanNode> consumed = new ArrayList<PlanNode>();
	/**
	 * Indexed by select-list position from 0, with nulls at positions that no ORDER BY number
	 * named.
	 */
	private final List<PlanNode> boundItems = new ArrayList<PlanNode>();
	/**
	 * Null until bindPositions runs; while it is null findHiddenItem always returns null.
	 */
	private boolean[] hiddenFlags;

	/**
	 * A GROUP BY (or PARTITION BY) when the group list is given, else an ORDER BY. The order list is
	 * the ORDER BY the rows come in; the owner is the window the clause belongs to, or null.
	 */
	public SelectNode(SyntaxItemList<Expression> groupList, SyntaxItemList<OrderItem> orderList, ClauseNode owner)
	{
		super(owner);
		this.groupList = groupList;
		this.orderList = orderList;
	}

	public boolean isGrouping()
	{
		return groupList != null;
	}

	public SyntaxItemList<OrderItem> getOrderList()
	{
		return orderList;
	}

	/**
	 * The ORDER BY item of each child node.
	 */
	public void setOrderItems(Hashtable<PlanNode, OrderItem> orderItems)
	{
		this.orderItems = orderItems;
	}

	/**
	 * The ORDER BY item a child stands for, or null.
	 */
	public OrderItem getOrderItem(PlanNode child)
	{
		return orderItems.get(child);
	}

	@Override
	protected int clauseFlags()
	{
		return groupList != null ? GROUP_BY : ORDER_BY;
	}

	/**
	 * The items the rows are sorted (or grouped) by.
	 */
	public List<PlanNode> getSortItems()
	{
		// A copy, so callers may change the list without touching the children.
		return new ArrayList<PlanNode>(children);
	}

	/**
	 * The items detached from the children that still belong to the clause.
	 */
	public List<PlanNode> getConsumedItems()
	{
		// The live list, not a copy.
		return consumed;
	}

	@Override
	public void detachChild(PlanNode child)
	{
		super.detachChild(child);
		consumed.add(child);
	}

	@Override
	public void replaceChild(PlanNode child, PlanNode replacement)
	{
		super.replaceChild(child, replacement);
		// The ORDER BY item moves to the node that takes the child's place, so getOrderItem still
		// finds it.
		OrderItem item = orderItems.remove(child);
		if (item != null)
		{
			orderItems.put(replacement, item);
		}
	}

	/**
	 * Forgets the order items of nodes that are no longer children.
	 */
	public void refresh()
	{
		// The keys are copied first; removing from the Hashtable while iterating over its key set
		// directly would fail.
		for (PlanNode node : new ArrayList<PlanNode>(orderItems.keySet()))
		{
			if (!children.contains(node))
			{
				orderItems.remove(node);
			}
		}
	}

	/**
	 * For each ORDER BY position (from 1) of a result of the given size, the index of the result
	 * item it names: the positions name the result items in order.
	 */
	public int[] mapPositions(List<Integer> positions, int size)
	{
		// The map is the identity, so size 3 gives {0,1,2}.
		int[] map = new int[size];
		for (int i = 0; i < size; i++)
		{
			map[i] = i;
		}
		return map;
	}

	/**
	 * The node of the k-th hidden select item (from 0), or null.
	 */
	public PlanNode findHiddenItem(int k)
	{
		if (hiddenFlags == null)
		{
			return null;
		}
		// k counts down only at hidden items. With flags {false,true,true} and k = 1, the first
		// hidden item lowers k to 0 and the second, at index 2, is returned.
		for (int i = 0; i < hiddenFlags.length && i < boundItems.size(); i++)
		{
			if (hiddenFlags[i] && k-- == 0)
			{
				return boundItems.get(i);
			}
		}
		return null;
	}

	/**
	 * The node bound for the select item at a position (from 0), or null.
	 */
	public PlanNode findItemAt(int position)
	{
		return position >= 0 && position < boundItems.size() ? boundItems.get(position) : null;
	}

	/**
	 * Replaces ORDER BY positions by the select items they name. A window item has one node per
	 * positional ORDER BY item in positionalOrder, taken in turn; any other item is planned anew.
	 * The hidden flags, when given, tell which items of the query are not in the result.
	 */
	public void bindPositions(StatementPlanner planner, SyntaxItemList<SelectItem> selectList, List<ColumnRef> from,
		ArrayList<ArrayList<PlanNode>> positionalOrder, SyntaxItemList frames, boolean[] hiddenFlags) throws Exception
	{
		this.hiddenFlags = hiddenFlags;
		// How many nodes each select position has handed out so far, so repeated references take
		// that position's nodes in turn.
		int[] used = new int[positionalOrder.size()];
		// Iterates over a copy because replaceChild changes the children.
		for (PlanNode child : new ArrayList<PlanNode>(children))
		{
			// Only numeric literals are positions; any other child stays as it is.
			AggregateRef value = child instanceof LiteralNode ? ((LiteralNode) child).getExpression().getLiteral() : null;
			if (value == null || value.getType() != ValueType.NUMBER)
			{
				continue;
			}
			// ORDER BY 2 gives index 1; position 0 gives index -1 and fails the range check.
			int index = (int) value.getLong(-1) - 1;
			if (index < 0 || index >= selectList.size())
			{
				throw ErrorFactory.create(new ErrorRecord(393217, "The ORDER BY position number " + (index + 1)
					+ " is out of range of the number of items in the select list."));
			}
			ArrayList<PlanNode> forColumn = positionalOrder.get(index);
			// positionalOrder needs an entry, possibly null, for every select position. With two
			// nodes for position 1, ORDER BY 1, 1, 1 takes nodes 0, 1, 0.
			PlanNode target = forColumn != null ? forColumn.get(used[index]++ % forColumn.size())
				: planner.resolveSelectAt(selectList, index, this, from);
			// When nothing resolves, the numeric literal stays as the child.
			if (target != null)
			{
				replaceChild(child, target);
				// Pads with nulls so the set below has a slot at that position.
				while (boundItems.size() <= index)
				{
					boundItems.add(null);
				}
				boundItems.set(index, target);
			}
		}
	}

	@Override
	public boolean isConstant()
	{
		// The clause is never constant, even when all of its items are.
		return false;
	}

	@Override
	public String getDisplayText()
	{
		return groupList != null ? "GROUP BY" : "ORDER BY";
	}
}
