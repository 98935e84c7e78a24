/*
 * Decides, for each table of a query, which WHERE and ON terms and which ORDER BY can be sent to
 * the data source inside that table's own SELECT. init or prepare load the root plan items and the
 * table list, bind maps each joined table to the JoinSpec that joins it, and planTable records a
 * TablePlan per table. plan then writes the text after FROM: the pushable terms joined by AND,
 * followed by the ORDER BY found by getPreservedOrder. Terms are split on AND by collectTerms and
 * checked recursively by pushable, while isNullSupplied keeps WHERE terms out of tables that outer
 * joins fill with NULLs.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Plans the tables of a query: in which order they join, and which of its conditions and which
 * order the data source can apply to each table's rows itself. It writes what follows FROM in a
 * table's SELECT: the WHERE conditions on that table alone and, for a query of one table that is
 * not grouped, its ORDER BY.
 */
public class JoinPlanner
{
	/**
	 * The SQL a table's SELECT is completed with, one text per statement.
	 */
	public static class Result
	{
		/**
		 * One SQL text per statement; plan always builds exactly one.
		 */
		private final String[] sqls;
		private final boolean merged;
		private final int rowCount;
		private final boolean flagged;

		public Result(String[] sqls, boolean merged, int rowCount, boolean flagged)
		{
			this.sqls = sqls;
			this.merged = merged;
			this.rowCount = rowCount;
			this.flagged = flagged;
		}

		public String[] sqls()
		{
			return sqls;
		}

		/**
		 * True when the rows of the statements must be merged.
		 */
		public boolean merged()
		{
			return merged;
		}

		/**
		 * The number of rows, or -1 when not known.
		 */
		public int rowCount()
		{
			return rowCount;
		}

		/**
		 * True when the statements sort the rows as the query's ORDER BY does.
		 */
		public boolean flagged()
		{
			return flagged;
		}
	}

	/**
	 * The root plan items whose conditions and columns are examined. Each init, prepare or plan
	 * replaces them.
	 */
	private List<Node> items = new ArrayList<Node>();
	/**
	 * The FROM tables in join order. Positions in this list drive isNullSupplied and the one-table
	 * check of getPreservedOrder.
	 */
	private List<ColumnRef> tables = new ArrayList<ColumnRef>();
	/**
	 * Further root items, read only by getPreservedOrder; this field may be null.
	 */
	private List<Node> deferred;
	/**
	 * More root items that getPreservedOrder also checks. It is never null, because prepare and
	 * plan turn a null argument into an empty list.
	 */
	private List<Node> tail = new ArrayList<Node>();
	/**
	 * Maps each joined table to the JoinSpec that joins it, and is filled by bind. Until bind runs
	 * it is empty, so no table counts as joined or null-supplied.
	 */
	private final Hashtable<ColumnRef, JoinSpec> joins = new Hashtable<ColumnRef, JoinSpec>();
	/**
	 * Holds one TablePlan per table, written by planTable. checkPlan reads it so that prepare
	 * plans a table only once unless replan is set.
	 */
	private final Hashtable<ColumnRef, TablePlan> plans = new Hashtable<ColumnRef, TablePlan>();
	private final Hashtable<ColumnRef, String> aliases = new Hashtable<ColumnRef, String>();

	/**
	 * Tables join in FROM order from the first, the one order this planner knows, which startWith
	 * and algorithm 0 select.
	 */
	public JoinPlanner(int startWith, int algorithm, Scope scope)
	{
	}

	/**
	 * Takes the root items and the tables of the query.
	 */
	public void init(List<Node> items, List<ColumnRef> refs, List<Node> deferred)
	{
		// The items are copied into a new list, so later changes to the caller's list do not reach
		// the planner. refs is kept as given.
		this.items = new ArrayList<Node>(items);
		this.tables = refs == null ? new ArrayList<ColumnRef>() : refs;
		this.deferred = deferred;
	}

	/**
	 * Learns the join each table is joined by.
	 */
	public void bind(List<ColumnRef> refs, List<Node> items)
	{
		// Cleared first, so a second bind keeps no join left over from earlier tables.
		joins.clear();
		if (refs == null)
		{
			return;
		}
		for (ColumnRef ref : refs)
		{
			if (ref.getJoin() != null)
			{
				// The key is the joined table, not the table that carries the join. Example: for
				// "a LEFT JOIN b", the entry is b with the LEFT spec, which is how isNullSupplied
				// and conditionsOf find the join into a table.
				joins.put(ref.getJoin().getTable(), ref.getJoin());
			}
		}
	}

	private int indexOf(List<ColumnRef> refs, String alias)
	{
		for (int i = 0; i < refs.size(); i++)
		{
			// Tables are matched by alias through StringUtil.isSame; the result is -1 when no
			// table has the alias.
			if (StringUtil.isSame(refs.get(i).getAlias(), alias))
			{
				return i;
			}
		}
		return -1;
	}

	private static JoinSpec joinOf(Node node)
	{
		// Any node that is not a ConditionNode counts as having no join.
		return node instanceof ConditionNode ? ((ConditionNode<?>) node).getJoin() : null;
	}

	/**
	 * An ON condition that names a table joined after the table it joins, or null.
	 */
	public InversionInfo findInversion(List<ColumnRef> refs, List<Node> items) throws Exception
	{
		if (refs == null)
		{
			return null;
		}
		for (Node item : items)
		{
			JoinSpec join = joinOf(item);
			if (join == null)
			{
				continue;
			}
			// This is the position of the table the ON clause joins. If that table is not among
			// refs, the index is -1 and no inversion is reported for it.
			int joined = refs.indexOf(join.getTable());
			for (ResultColumn column : QueryPlanner.collectColumns(item))
			{
				int named = indexOf(refs, column.getQualifier());
				// Example: with refs a, b, c and b's ON naming c, joined is 1 and named is 2, so
				// (b, c) is returned. If b's ON names a instead, named is 0 and nothing is
				// reported.
				if (joined >= 0 && named > joined)
				{
					return new InversionInfo(join.getTable(), refs.get(named));
				}
			}
		}
		return null;
	}

	/**
	 * True for a table the data source reads within a join of several tables.
	 */
	public boolean isJoinable(ColumnRef table)
	{
		return table.isNestedJoin();
	}

	public void setAlias(ColumnRef table, String alias)
	{
		aliases.put(table, alias);
	}

	public boolean checkPlan(ColumnRef table)
	{
		return plans.containsKey(table);
	}

	/**
	 * Plans a table at a position of the join order: the conditions the data source applies.
	 */
	public TablePlan planTable(ColumnRef ref, int position, List<Node> deferred) throws Exception
	{
		// The conditions come from conditionsOf, so bind and init must have run for the WHERE and
		// ON choices to be right. A later call for the same table replaces the stored plan.
		TablePlan plan = new TablePlan(ref, position);
		plan.getConditions().addAll(conditionsOf(ref));
		plans.put(ref, plan);
		return plan;
	}

	public void prepare(List<Node> items, List<Node> tail, List<ColumnRef> refs, ColumnRef ref, List<Node> deferred,
		boolean replan) throws Exception
	{
		// The stored table list is used once it is non-empty; refs are taken only while it is
		// still empty.
		init(items, tables.isEmpty() ? refs : tables, deferred);
		this.tail = tail == null ? new ArrayList<Node>() : tail;
		if (replan || !checkPlan(ref))
		{
			// A table that is missing from the list is planned at position 0.
			planTable(ref, Math.max(0, tables.indexOf(ref)), deferred);
		}
	}

	/**
	 * The number of statements planned for the target.
	 */
	public int count(Plannable target)
	{
		return target.getStatementCount();
	}

	/**
	 * The bound column items of the tables.
	 */
	public List<ResultColumn> rebind(List<ColumnRef> refs)
	{
		List<ResultColumn> result = new ArrayList<ResultColumn>();
		for (Node item : items)
		{
			for (ResultColumn column : QueryPlanner.collectColumns(item))
			{
				// Keeps the columns that are already bound and whose qualifier names one of refs.
				// Each is kept once, in the order the items list them.
				if (!column.needsBind() && indexOf(refs, column.getQualifier()) >= 0 && !result.contains(column))
				{
					result.add(column);
				}
			}
		}
		return result;
	}

	/**
	 * Writes what follows FROM in the table's SELECT.
	 */
	public Result plan(List<Node> items, List<Node> tail, List<ColumnRef> refs, ColumnRef derivedTable,
		List<Node> deferred, String preservedOrder, boolean hasMetaFunction) throws Exception
	{
		// Unlike init, only the items and the tail are replaced; the table list and deferred stay
		// as the last init or prepare left them.
		this.items = new ArrayList<Node>(items);
		this.tail = tail == null ? new ArrayList<Node>() : tail;
		List<String> conditions = conditionsOf(derivedTable);
		StringBuilder sql = new StringBuilder();
		for (String condition : conditions)
		{
			// Example: the terms "a.x = 1" and "(a.y = 2 OR a.z = 3)" give "WHERE a.x = 1 AND (a.y
			// = 2 OR a.z = 3)".
			sql.append(sql.length() == 0 ? "WHERE " : " AND ").append(condition);
		}
		if (preservedOrder != null)
		{
			// The ORDER BY follows after a space, or stands alone when there is no WHERE.
			sql.append(sql.length() == 0 ? "" : " ").append(preservedOrder);
		}
		// The table is planned again here even if prepare already planned it, and it is set to one
		// statement.
		TablePlan plan = planTable(derivedTable, Math.max(0, tables.indexOf(derivedTable)), deferred);
		plan.setStatementCount(1);
		// The result is one text with no merge and an unknown row count; it is flagged only when
		// an ORDER BY was passed in.
		return new Result(new String[] { sql.toString() }, false, -1, preservedOrder != null);
	}

	/**
	 * True when the data source may not filter the table's rows by WHERE: its rows are filled with
	 * NULLs by an outer join.
	 */
	private boolean isNullSupplied(ColumnRef table)
	{
		// Example: with tables a, b, c and b joined by LEFT, b's own join is LEFT, so b is
		// null-supplied. a is null-supplied only when b or c is joined by RIGHT or FULL. A table
		// not in the list has index -1, so any RIGHT or FULL join marks it.
		int index = tables.indexOf(table);
		for (int i = 0; i < tables.size(); i++)
		{
			JoinSpec join = joins.get(tables.get(i));
			if (join == null)
			{
				continue;
			}
			JoinType type = join.getType();
			if (i == index && (type == JoinType.LEFT || type == JoinType.FULL))
			{
				return true;
			}
			if (i > index && (type == JoinType.RIGHT || type == JoinType.FULL))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The conditions on the table alone: the terms of WHERE joined by AND, unless outer joins fill
	 * the table with NULLs, and the terms of the ON clause of an inner join or of a left join into it.
	 */
	private List<String> conditionsOf(ColumnRef table) throws Exception
	{
		List<String> result = new ArrayList<String>();
		JoinSpec own = joins.get(table);
		for (Node item : items)
		{
			// Only root items in the filter count; child nodes are reached from their root through
			// collectTerms, and HAVING items are left out.
			if (item.getParent() != null || !item.isInFilter() || item.isInHaving())
			{
				continue;
			}
			JoinSpec join = joinOf(item);
			// A WHERE term is a node that has no join and is not marked as a join condition.
			boolean where = join == null && !item.isInJoinCondition();
			// ON terms of an inner join always count, while a left join's terms count only when it
			// is the join into this very table. Example: "b.y = 2" in a LEFT JOIN into b may
			// filter b's rows but never a's.
			boolean on = join != null && (join.getType() == JoinType.INNER || join == own && join.getType() == JoinType.LEFT);
			if ((where && !isNullSupplied(table)) || on)
			{
				collectTerms(item, table, result);
			}
		}
		return result;
	}

	private void collectTerms(Node node, ColumnRef table, List<String> result) throws Exception
	{
		// An AND is split into its children, so each conjunct is pushed or dropped on its own; an
		// OR is kept whole.
		if (node instanceof BinaryExprNode && ((BinaryExprNode) node).getCondition().getOperator() == LogicalOperator.And)
		{
			for (PlanNode child : node.getChildren())
			{
				collectTerms(child, table, result);
			}
			return;
		}
		// A one-element array lets the recursive pushable report that it met a column of the
		// table. A term made only of literals and parameters is not pushed.
		boolean[] usesTable = new boolean[1];
		if (pushable(node, table, usesTable) && usesTable[0])
		{
			Expression condition = node instanceof BinaryCondNode ? ((BinaryCondNode) node).getCondition()
				: node instanceof BinaryExprNode ? ((BinaryExprNode) node).getCondition() : ((UnaryExprNode) node).getCondition();
			// An OR keeps its parentheses among the terms joined by AND.
			String text = node instanceof BinaryExprNode ? "(" + SqlWriter.instance().format(condition) + ")" : SqlWriter.instance().format(condition);
			// A term whose text is already listed is written only once.
			if (!result.contains(text))
			{
				result.add(text);
			}
		}
	}

	/**
	 * True for a condition the data source can apply: comparisons, AND, OR and NOT over literals,
	 * named parameters and columns of the table. A ? is left out, as the table's statement numbers
	 * its ? marks anew.
	 */
	private boolean pushable(Node node, ColumnRef table, boolean[] usesTable)
	{
		if (node instanceof LiteralNode)
		{
			LiteralExpr literal = (LiteralExpr) ((LiteralNode) node).getExpression();
			// A named parameter must start with "@"; any other literal must have a value of known
			// type.
			return literal.isParameter() ? literal.getName().startsWith("@")
				: literal.getLiteral() != null && literal.getLiteral().getType() != ValueType.UNKNOWN;
		}
		if (node instanceof ResultColumn)
		{
			ResultColumn column = (ResultColumn) node;
			// A computed column, or a column of another table, keeps the whole term out of the
			// table's SELECT.
			if (column.isComputed() || !StringUtil.isSame(column.getQualifier(), table.getAlias()))
			{
				return false;
			}
			usesTable[0] = true;
			return true;
		}
		if (node instanceof BinaryCondNode)
		{
			Operator operator = ((BinaryCondNode) node).getCondition().getOperator();
			// A term holding any of these operators is never pushed, wherever it sits in the tree.
			if (operator == Operator.CONTAINS || operator == Operator.CUSTOM || operator == Operator.DISTINCT_FROM
				|| operator == Operator.NOT_DISTINCT_FROM)
			{
				return false;
			}
		}
		else if (!(node instanceof BinaryExprNode || node instanceof UnaryExprNode || node instanceof ArrayNode))
		{
			// Any node kind not listed here stops the term.
			return false;
		}
		// A node passes only when all its children pass. usesTable stays set by any column met on
		// the way, even inside a term that fails.
		for (PlanNode child : node.getChildren())
		{
			if (!pushable(child, table, usesTable))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The ORDER BY the data source can sort the table's rows by: for a query of this table alone that
	 * is not grouped, when every item is a column of it with the default NULL order. Null otherwise.
	 */
	public String getPreservedOrder(ColumnRef table) throws Exception
	{
		if (tables.size() != 1)
		{
			return null;
		}
		// Items, tail and deferred are all checked, so a grouping or an aggregate anywhere in the
		// query stops the pushed order.
		List<Node> roots = new ArrayList<Node>(items);
		roots.addAll(tail);
		if (deferred != null)
		{
			roots.addAll(deferred);
		}
		SelectNode order = null;
		for (Node item : roots)
		{
			if (item.isMarked() || item.isHead() || item instanceof GroupNode)
			{
				return null;
			}
			for (ResultColumn column : QueryPlanner.collectColumns(item))
			{
				if (column.isAggregate())
				{
					return null;
				}
			}
			// The last non-grouping SelectNode among the roots supplies the sort keys.
			if (item instanceof SelectNode && !((SelectNode) item).isGrouping())
			{
				order = (SelectNode) item;
			}
		}
		if (order == null || order.getChildren().isEmpty())
		{
			return null;
		}
		StringBuilder sql = new StringBuilder("ORDER BY ");
		for (PlanNode child : order.getChildren())
		{
			OrderItem item = order.getOrderItem(child);
			// Every key must be a plain, non-computed column of this table with the default NULL
			// order. One failing key drops the whole ORDER BY.
			if (!(child instanceof ResultColumn) || child instanceof LiteralNode || child instanceof ListNode
				|| ((ResultColumn) child).isComputed() || !StringUtil.isSame(child.getQualifier(), table.getAlias())
				|| item == null || !item.isDefaultNullOrder())
			{
				return null;
			}
			// 9 is the length of "ORDER BY ", so a comma goes before every key but the first.
			if (sql.length() > 9)
			{
				sql.append(", ");
			}
			// Keys are written qualified by the table alias, as in "ORDER BY a.x, a.y DESC"; an
			// ascending key gets no suffix.
			TableNode.appendIdentifier(sql, child.getQualifier()).append('.');
			TableNode.appendIdentifier(sql, ((ResultColumn) child).getName());
			sql.append(item.getDirection() == SortDirection.Desc ? " DESC" : "");
		}
		return sql.toString();
	}
}
