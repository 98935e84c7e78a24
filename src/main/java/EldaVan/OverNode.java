/*
 * Computes window values in two phases. partition splits all rows by the PARTITION BY keys, sorts
 * each part by the ORDER BY keys and stores one value per row array, which evaluate later looks
 * up. A value aggregates the partition from its first sorted row through the row's last peer; for
 * ROW_NUMBER it is the 1-based sorted position.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A window call, f(...) OVER (PARTITION BY ... ORDER BY ...). Its first children are the
 * arguments; the planner adds the partition and order clauses as SelectNode children. Its value
 * for a row is the aggregate over the rows of its partition up to the row and its peers in the
 * window's order (the whole partition without ORDER BY), ROW_NUMBER the row's place there; the
 * runner gives the values by partition, and a row it gave none aggregates its group.
 */
public class OverNode extends ClauseNode
{
	private final FunctionItem function;
	private final FrameSpec frame;
	/**
	 * Keyed by array identity, so evaluate finds a value only for the very row array that
	 * partition received; any other array falls back to aggregating its group.
	 */
	private final Map<Object[], Object> values = new IdentityHashMap<Object[], Object>();

	public OverNode(FunctionItem function, FrameSpec frame, Node parent)
	{
		super(parent);
		this.function = function;
		this.frame = frame;
	}

	public FunctionItem getFunction()
	{
		return function;
	}

	/**
	 * The frame of the window, or null for the whole partition.
	 */
	public FrameSpec getFrame()
	{
		return frame;
	}

	private String name()
	{
		return function.getName().toUpperCase(Locale.ROOT);
	}

	/**
	 * The PARTITION BY (first) and ORDER BY clauses.
	 */
	public List<SelectNode> getClauses()
	{
		List<SelectNode> clauses = new ArrayList<SelectNode>();
		for (PlanNode child : children)
		{
			if (child instanceof SelectNode)
			{
				clauses.add((SelectNode) child);
			}
		}
		return clauses;
	}

	private List<PlanNode> arguments()
	{
		List<PlanNode> arguments = new ArrayList<PlanNode>();
		for (PlanNode child : children)
		{
			if (!(child instanceof SelectNode))
			{
				arguments.add(child);
			}
		}
		return arguments;
	}

	/**
	 * FIRST and LAST depend on the order of the rows.
	 */
	@Override
	public boolean requiresOrder()
	{
		// Strips a FRAME_ prefix (six characters), so FRAME_FIRST_VALUE counts like FIRST_VALUE.
		String n = name().startsWith("FRAME_") ? name().substring(6) : name();
		return n.equals(Keywords.FIRST) || n.equals(Keywords.FIRST_VALUE) || n.equals(Keywords.LAST) || n.equals(Keywords.LAST_VALUE);
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * Works out the value of each row from its partition of the rows.
	 */
	public void partition(List<Object[]> rows, ExecutionContext context) throws Exception
	{
		SelectNode partitionBy = null;
		SelectNode orderBy = null;
		for (SelectNode clause : getClauses())
		{
			// Grouping clauses set the partition and the others set the order; when there are
			// several of a kind the last wins, and a missing one stays null.
			partitionBy = clause.isGrouping() ? clause : partitionBy;
			orderBy = clause.isGrouping() ? orderBy : clause;
		}
		// LinkedHashMap keeps partitions in order of first appearance; without PARTITION BY every
		// key is the empty list, so all rows form one partition.
		Map<List<Object>, List<Object[]>> partitions = new LinkedHashMap<List<Object>, List<Object[]>>();
		for (Object[] row : rows)
		{
			List<Object> key = keys(partitionBy, row, context);
			if (!partitions.containsKey(key))
			{
				partitions.put(key, new ArrayList<Object[]>());
			}
			partitions.get(key).add(row);
		}
		for (List<Object[]> partition : partitions.values())
		{
			List<Object[]> sorted = new ArrayList<Object[]>();
			for (Object[] row : partition)
			{
				List<Object> key = keys(orderBy, row, context);
				// Each entry is the order keys followed by the row itself, so after sorting, index
				// width holds the row.
				key.add(row);
				sorted.add(key.toArray());
			}
			int width = orderBy == null ? 0 : orderBy.getSortItems().size();
			boolean[] descending = new boolean[width];
			boolean[] nullsFirst = new boolean[width];
			for (int i = 0; i < width; i++)
			{
				OrderItem order = orderBy.getOrderItem(orderBy.getSortItems().get(i));
				descending[i] = order != null && order.getDirection() == SortDirection.Desc;
				// Without an explicit NULLS clause, ascending puts nulls first and descending puts
				// them last; an order item that resolves to null counts as ascending with nulls
				// first.
				nullsFirst[i] = order == null || order.isDefaultNullOrder() ? !descending[i] : order.isNullsFirst();
			}
			RowComparator comparator = new RowComparator(descending, nullsFirst);
			sorted.sort(comparator);
			for (int i = 0, end = 0; i < sorted.size(); i++)
			{
				// end only moves forward and stops one past the last peer of row i. For sorted
				// keys 1, 2, 2, 3 the ends are 1, 3, 3, 4. With width 0 every frame is the whole
				// partition.
				while (end < sorted.size() && (width == 0 || comparator.compare(sorted.get(end), sorted.get(i)) <= 0))
				{
					end++;
				}
				List<Object[]> frameRows = new ArrayList<Object[]>();
				for (Object[] member : sorted.subList(0, end))
				{
					frameRows.add((Object[]) member[width]);
				}
				Object[] row = (Object[]) sorted.get(i)[width];
				// Uses the sorted position, so peers still get distinct numbers.
				values.put(row, name().equals("ROW_NUMBER") ? Long.valueOf(i + 1) : aggregate(context, frameRows));
			}
		}
	}

	private static List<Object> keys(SelectNode clause, Object[] row, ExecutionContext context) throws Exception
	{
		List<Object> keys = new ArrayList<Object>();
		for (PlanNode node : clause == null ? new ArrayList<PlanNode>() : clause.getSortItems())
		{
			keys.add(node.evaluate(context, new RowContext(row)));
		}
		return keys;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		return values.containsKey(row.getValues()) ? values.get(row.getValues()) : aggregate(context, row.getGroup());
	}

	private Object aggregate(ExecutionContext context, List<Object[]> rows) throws Exception
	{
		List<PlanNode> arguments = arguments();
		boolean star = AggregateNode.isStar(arguments);
		List<Object> values = new ArrayList<Object>();
		for (Object[] member : rows)
		{
			// With * or no arguments each row contributes TRUE; otherwise only the first argument
			// is evaluated for it.
			values.add(star || arguments.isEmpty() ? Boolean.TRUE : arguments.get(0).evaluate(context, new RowContext(member)));
		}
		return AggregateNode.aggregate(name(), function.isDistinct(), values, context.getConverter());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		List<PlanNode> arguments = arguments();
		// ROW_NUMBER takes the type COUNT_BIG would have; other functions take the aggregate type
		// for their name and the type of their first argument.
		return name().equals("ROW_NUMBER") ? AggregateNode.typeOf(Keywords.COUNT_BIG, null)
			: AggregateNode.typeOf(name(), arguments.isEmpty() ? null : arguments.get(0).getType(context));
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}
}
