package EldaVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A window call, f(...) OVER (PARTITION BY ... ORDER BY ...). Its first children are the
 * arguments; the planner adds the partition and order clauses as SelectNode children. Its value
 * for a row is the aggregate over the row's group, which for a window is the rows of its
 * partition in the frame.
 */
public class OverNode extends ClauseNode
{
	private final FunctionItem function;
	private final FrameSpec frame;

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
		String n = name().startsWith("FRAME_") ? name().substring(6) : name();
		return n.equals(Keywords.FIRST) || n.equals(Keywords.FIRST_ALL) || n.equals(Keywords.LINE) || n.equals(Keywords.LINES)
			|| n.equals("FIRST_VALUE");
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		List<PlanNode> arguments = arguments();
		boolean star = arguments.size() == 1 && arguments.get(0) instanceof ResultColumn
			&& "*".equals(((ResultColumn) arguments.get(0)).getName());
		List<Object> values = new ArrayList<Object>();
		for (Object[] member : row.getGroup())
		{
			values.add(star || arguments.isEmpty() ? Boolean.TRUE : arguments.get(0).evaluate(context, new RowContext(member)));
		}
		return AggregateNode.aggregate(name(), function.isDistinct(), values, context.getConverter());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		List<PlanNode> arguments = arguments();
		return AggregateNode.typeOf(name(), arguments.isEmpty() ? null : arguments.get(0).getType(context));
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}
}
