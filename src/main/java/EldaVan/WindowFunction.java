/*
 * Plans and evaluates a windowed aggregate call; createWindow checks that the call's first
 * argument is an aggregate function and keeps both calls. At run time evaluate walks the rows of
 * the current group, computes the aggregate's argument from the first child node per row, and
 * hands the values to AggregateNode.aggregate. getType asks AggregateNode for the result type from
 * that same child. The remaining call arguments, which describe the windows, are only handed out
 * by getWindowArguments.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * TumblingWindow(aggregate, ...) or HoppingWindow(aggregate, ...): an aggregate over the rows of
 * time windows. The planner plans the arguments of the inner aggregate under this node; the other
 * arguments give the windows.
 */
public class WindowFunction extends ClauseNode implements ExprNodeTail
{
	private final FunctionItem window;
	private final FunctionItem function;

	private WindowFunction(FunctionItem window, FunctionItem function, Node parent)
	{
		super(parent);
		this.window = window;
		this.function = function;
	}

	/**
	 * The node of a window call; its first argument must be the aggregate.
	 */
	public static PlanNode createWindow(FunctionItem window, Node parent) throws Exception
	{
		SyntaxItemList<Expression> arguments = window.getArguments();
		// Rejects a call with no arguments, a first argument that is not a function, or a function
		// StatementPlanner does not know as an aggregate, with error 393217.
		if (arguments.isEmpty() || !(arguments.get(0) instanceof FunctionItem)
			|| !StatementPlanner.isAggregateName(((FunctionItem) arguments.get(0)).getName()))
		{
			throw ErrorFactory.create(new ErrorRecord(393217,
				"The first argument of " + window.getName() + " must be an aggregate function."));
		}
		return new WindowFunction(window, (FunctionItem) arguments.get(0), parent);
	}

	/**
	 * The aggregate the windows run.
	 */
	public FunctionItem getFunction()
	{
		return function;
	}

	/**
	 * The arguments that give the windows (size, hop, ...).
	 */
	public List<Expression> getWindowArguments()
	{
		// createWindow guarantees at least one argument, so subList(1, size) is valid and is empty
		// when the aggregate is the only argument; the copy keeps callers from changing the call's
		// own list.
		return new ArrayList<Expression>(window.getArguments().subList(1, window.getArguments().size()));
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * True when the aggregate is COUNT(*) or COUNT_BIG(*).
	 */
	@Override
	public boolean acceptsStar()
	{
		return StringUtil.isSame(function.getName(), Keywords.COUNT) || StringUtil.isSame(function.getName(), Keywords.COUNT_BIG);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (Object[] member : row.getGroup())
		{
			// A star argument or no argument puts Boolean.TRUE for every row, so COUNT(*) sees one
			// value per row; otherwise only the first child is evaluated, with each group member
			// as its own row.
			values.add(children.isEmpty() || AggregateNode.isStar(children) ? Boolean.TRUE
				: children.get(0).evaluate(context, new RowContext(member)));
		}
		// Upper-casing with Locale.ROOT keeps the aggregate lookup independent of the default
		// locale's case rules.
		return AggregateNode.aggregate(function.getName().toUpperCase(Locale.ROOT), function.isDistinct(), values,
			context.getConverter());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// A null argument type is passed when there is no child node.
		return AggregateNode.typeOf(function.getName().toUpperCase(Locale.ROOT),
			children.isEmpty() ? null : children.get(0).getType(context));
	}

	@Override
	public String getDisplayText()
	{
		// Shows the whole window call, not just the inner aggregate.
		return SqlWriter.instance().format(window);
	}
}
