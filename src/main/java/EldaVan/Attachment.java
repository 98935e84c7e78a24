/*
 * Keeps an ordered list of plan nodes. The constructor copies the matched items in, and addItems
 * appends each node cast to PlanNode, so a Node of another kind fails with ClassCastException.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes a planner keeps beside a row source: the correlated columns of a subquery in FROM, or the
 * items a nested plan reports to the scope it runs in.
 */
public class Attachment
{
	private final List<PlanNode> elements = new ArrayList<PlanNode>();

	public Attachment(List<MatchedItem> items)
	{
		elements.addAll(items);
	}

	/**
	 * Adds the items a planner found.
	 */
	public void addItems(List<Node> items)
	{
		for (Node item : items)
		{
			elements.add((PlanNode) item);
		}
	}

	public List<PlanNode> getElements()
	{
		return elements;
	}
}
