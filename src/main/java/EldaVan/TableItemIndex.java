/*
 * Groups result columns by upper-cased table qualifier and remembers, for each plan node, the
 * columns collected from it. registerHeadAndTail collects each node's columns through QueryPlanner
 * and registers them, and getColumns then answers by alias. Both maps are Hashtables, so their
 * individual operations are synchronized.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The column items of a query by table alias, and the nodes that use them, for a data source that
 * runs queries over several tables.
 */
public class TableItemIndex
{
	private final Scope scope;
	/**
	 * Keys are upper-cased qualifiers; unqualified items live under the empty string.
	 */
	private final Hashtable<String, List<ResultColumn>> columns = new Hashtable<String, List<ResultColumn>>();
	private final Hashtable<Node, List<ResultColumn>> nodes = new Hashtable<Node, List<ResultColumn>>();

	public TableItemIndex(Scope scope)
	{
		this.scope = scope;
	}

	public void registerTableColumns(List<ResultColumn> items)
	{
		for (ResultColumn item : items)
		{
			// Upper-casing here and in getColumns makes alias lookup case-insensitive: "t" and "T"
			// share one list.
			String alias = item.getQualifier() == null ? "" : item.getQualifier().toUpperCase();
			if (!columns.containsKey(alias))
			{
				columns.put(alias, new ArrayList<ResultColumn>());
			}
			columns.get(alias).add(item);
		}
	}

	public void register(Node node, List<ResultColumn> items)
	{
		// Registering a node again replaces its list here but appends its items to columns a
		// second time.
		nodes.put(node, items);
		registerTableColumns(items);
	}

	/**
	 * Head nodes are registered before tail nodes, so each alias list keeps that order.
	 */
	public void registerHeadAndTail(List<Node> head, List<Node> tail)
	{
		for (Node node : head)
		{
			register(node, QueryPlanner.collectColumns(node));
		}
		for (Node node : tail)
		{
			register(node, QueryPlanner.collectColumns(node));
		}
	}

	/**
	 * The column items of a table alias.
	 */
	public List<ResultColumn> getColumns(String alias)
	{
		List<ResultColumn> items = columns.get(alias == null ? "" : alias.toUpperCase());
		// An unknown alias gets a new empty list, so adding to it changes nothing; a known alias
		// returns the stored list itself.
		return items == null ? new ArrayList<ResultColumn>() : items;
	}
}
