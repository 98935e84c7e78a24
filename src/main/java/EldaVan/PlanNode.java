/*
 * Keeps the children list and each child's parent link in step. addChild and removeChild set or
 * clear the parent, while detachChild only drops the list entry.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * A node of the plan tree that holds children: added in order, removed, or detached (taken out
 * of the children while it still belongs under this node).
 */
public abstract class PlanNode extends Node
{
	protected PlanNode(Node parent)
	{
		super(parent);
		// Every node starts with an empty list, so the add and remove calls never meet a null
		// list.
		children = new ArrayList<PlanNode>();
	}

	/**
	 * True for a column that is not bound to metadata yet.
	 */
	public boolean needsBind()
	{
		return false;
	}

	/**
	 * Adds the child at the position, or at the end for null.
	 */
	public void addChild(Integer position, PlanNode child)
	{
		if (position == null)
		{
			children.add(child);
		}
		else
		{
			children.add(position.intValue(), child);
		}
		child.setParent(this);
	}

	/**
	 * Takes the child out of the tree.
	 */
	public void removeChild(PlanNode child)
	{
		// The parent is cleared only when the child was in the list; removing a node that is not a
		// child leaves its parent link alone.
		if (children.remove(child))
		{
			child.setParent(null);
		}
	}

	/**
	 * Takes the child out of the children; it still has this node as its parent, so it stays in
	 * the clause.
	 */
	public void detachChild(PlanNode child)
	{
		children.remove(child);
	}
}
