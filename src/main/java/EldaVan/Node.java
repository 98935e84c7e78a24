/*
 * Base of the plan tree: each node links to a parent and a list of children, and most questions
 * are answered by walking one way or the other. Clause membership is read from the root: inClause
 * climbs to the topmost node and tests its clauseFlags, unless that root was marked a select item.
 * Constancy, externality, matching and release walk down through the children, while isAggregate
 * and isMarked walk up through the parents. Each node also takes a weight from a shared counter
 * when it is built.
 */
package EldaVan;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Node of the plan tree the planners build from a statement: a column, a literal, an operation, a
 * condition, an aggregate, a subquery or a clause. Every node gives its value for a row of the
 * joined tables (Argument). Which clause a node stands in is told by its root: a condition at the
 * root is a filter (WHERE, HAVING or an ON condition) unless it is marked a select item, a
 * SelectNode root a GROUP BY or ORDER BY, any other root an item of the select list.
 */
public abstract class Node implements Argument
{
	/** Clause flags a root gives the nodes under it. */
	protected static final int FILTER = 1;
	/**
	 * Each flag is its own bit, so a root can combine several, as conditionFlags does.
	 */
	protected static final int HAVING = 2;
	protected static final int JOIN = 4;
	protected static final int GROUP_BY = 8;
	protected static final int ORDER_BY = 16;

	/**
	 * Shared by all nodes; the atomic counter gives every new node a distinct, rising weight, even
	 * across threads.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	/** Nodes are weighed by the order they were made in, so the select list keeps its order. */
	private int weight = SEQUENCE.incrementAndGet();
	/**
	 * Set by the constructor, setParent and replaceChild; getRoot, and through it every clause
	 * test, follows these links.
	 */
	protected Node parent;
	/** The children; null for a leaf. */
	protected List<PlanNode> children;
	/** True for the root of a select item, which stands in no clause. */
	private boolean selectItem;

	protected Node(Node parent)
	{
		this.parent = parent;
	}

	public Node getParent()
	{
		return parent;
	}

	public void setParent(Node parent)
	{
		this.parent = parent;
	}

	/**
	 * The children in order; null for a leaf.
	 */
	public List<PlanNode> getChildren()
	{
		return children;
	}

	/**
	 * The topmost node above this one, or this node.
	 */
	public Node getRoot()
	{
		Node root = this;
		// The parent links must not form a cycle, or this loop never ends.
		while (root.parent != null)
		{
			root = root.parent;
		}
		return root;
	}

	/**
	 * Puts the replacement where the child stands; nothing happens when it is no child.
	 */
	public void replaceChild(PlanNode child, PlanNode replacement)
	{
		// indexOf uses equals, so the first child equal to the given one is the one replaced.
		int index = children == null ? -1 : children.indexOf(child);
		if (index >= 0)
		{
			children.set(index, replacement);
			// The replacement is re-parented so that its clause tests now reach this tree's root;
			// the old child keeps its parent link.
			replacement.setParent(this);
		}
	}

	/**
	 * The clause flags this node gives the nodes under it when it is the root.
	 */
	protected int clauseFlags()
	{
		// Zero means no clause, so a root that does not override this puts its nodes in the select
		// list.
		return 0;
	}

	/**
	 * The flags of a condition at the root: a filter, of an ON clause when it has a join, else of
	 * HAVING when it may use other tables (the select list's aliases and aggregates).
	 */
	protected static int conditionFlags(JoinSpec join, boolean allowAnother)
	{
		// With a join the result is FILTER|JOIN = 5; without one, allowAnother gives FILTER|HAVING
		// = 3, and otherwise just FILTER = 1.
		return FILTER | (join != null ? JOIN : allowAnother ? HAVING : 0);
	}

	/**
	 * Marks the node as the root of a select item: a condition there gives a value, not a filter.
	 */
	public void setSelectItem()
	{
		selectItem = true;
	}

	private boolean inClause(int flag)
	{
		Node root = getRoot();
		// A root marked as a select item counts as being in no clause, whatever its flags say.
		return !root.selectItem && (root.clauseFlags() & flag) != 0;
	}

	/**
	 * True under a condition of WHERE, HAVING or ON, except under an aggregate, whose arguments do
	 * not filter rows.
	 */
	public boolean isInFilter()
	{
		return inClause(FILTER) && !isAggregate();
	}

	public boolean isInHaving()
	{
		return inClause(HAVING);
	}

	public boolean isInJoinCondition()
	{
		return inClause(JOIN);
	}

	public boolean isInGroupBy()
	{
		return inClause(GROUP_BY);
	}

	public boolean isInOrderBy()
	{
		return inClause(ORDER_BY);
	}

	/**
	 * True for an aggregate and for everything under one.
	 */
	public boolean isAggregate()
	{
		// The walk ends at the root, which gives false, so this is true only where some node up
		// the chain overrides it.
		return parent != null && parent.isAggregate();
	}

	/**
	 * True when the value does not depend on any row: every child is constant.
	 */
	@Override
	public boolean isConstant() throws Exception
	{
		// In this base class a leaf is never constant; leaves that are constant must override
		// this.
		if (children == null)
		{
			return false;
		}
		for (PlanNode child : children)
		{
			if (!child.isConstant())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every column under the node belongs to an outer query.
	 */
	public boolean isExternal()
	{
		// A leaf or an empty node has no columns and counts as not external.
		if (children == null || children.isEmpty())
		{
			return false;
		}
		for (PlanNode child : children)
		{
			if (!child.isExternal())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True for an aggregate whose arguments are grouped apart (GroupNode) and everything under it.
	 */
	public boolean isMarked()
	{
		// The same upward walk as isAggregate: true only where a node up the chain overrides it.
		return parent != null && parent.isMarked();
	}

	/**
	 * True in the GROUP BY clause.
	 */
	public boolean isHead()
	{
		return isInGroupBy();
	}

	/**
	 * True in the ORDER BY clause.
	 */
	public boolean isTail()
	{
		return isInOrderBy();
	}

	/**
	 * True in a filter, whose values are not in the result.
	 */
	public boolean isHidden()
	{
		return isInFilter();
	}

	/**
	 * True for a node that the data source does not return, such as a literal.
	 */
	public boolean isVirtual()
	{
		return false;
	}

	public int getWeight()
	{
		return weight;
	}

	/**
	 * The table qualifier of a column, else null.
	 */
	public String getQualifier()
	{
		return null;
	}

	/**
	 * The text the node is shown with in messages.
	 */
	public abstract String getDisplayText();

	/**
	 * True when the two trees stand for the same expression: nodes of one kind that are equal
	 * (sameAs) with matching children.
	 */
	public boolean matches(Node other, Scope scope) throws Exception
	{
		if (other == this)
		{
			return true;
		}
		// Class and node-level equality are checked before the children, so sameAs may assume that
		// other has the same class.
		if (other == null || other.getClass() != getClass() || !sameAs(other))
		{
			return false;
		}
		List<PlanNode> mine = children;
		List<PlanNode> theirs = other.children;
		if (mine == null || theirs == null)
		{
			// Two leaves match; a leaf and a node with children do not.
			return mine == theirs;
		}
		if (mine.size() != theirs.size())
		{
			return false;
		}
		for (int i = 0; i < mine.size(); i++)
		{
			// Children are compared in order, so a + b does not match b + a.
			if (!mine.get(i).matches(theirs.get(i), scope))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the node itself, without its children, equals another of its class.
	 */
	protected boolean sameAs(Node other)
	{
		// The default compares display texts ignoring case, so a and A count as the same node.
		return getDisplayText().equalsIgnoreCase(other.getDisplayText());
	}

	/**
	 * Frees what the node holds for a run; the children release theirs.
	 */
	public void release()
	{
		if (children != null)
		{
			for (PlanNode child : children)
			{
				child.release();
			}
		}
	}

	/**
	 * Nodes that only shape the plan have no value.
	 */
	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// ErrorFactory puts the display text in place of {0} in the message.
		throw ErrorFactory.create("The clause {0} has no value.", getDisplayText());
	}

	/**
	 * The type of the value: VARCHAR unless the node knows better.
	 */
	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// Code 12 with no sizes given; nodes that know another type override this.
		return new TypeFactory().create(12, (Integer) null, null, null);
	}

	/**
	 * Values of the children for the row, in order.
	 */
	protected Object[] evaluateChildren(ExecutionContext context, RowContext row) throws Exception
	{
		// A leaf gives an empty array, not null.
		Object[] values = new Object[children == null ? 0 : children.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = children.get(i).evaluate(context, row);
		}
		return values;
	}

	@Override
	public String toString()
	{
		return getDisplayText();
	}
}
