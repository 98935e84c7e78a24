package EldaVan;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The functions the engine knows, by name. EXPR is the function the planner turns arithmetic,
 * concatenation and bitwise AND into: EXPR(operator, left, right), or EXPR(value); CASE(operand
 * or NULL, when, then, ..., else or NULL) is the CASE expression; PIVOT_PAIR
 * pairs a pivot column with its value for a pivot aggregation.
 */
public class FunctionRegistry
{
	private static final FunctionRegistry DEFAULT = new FunctionRegistry();

	private final Hashtable<String, FunctionDef> functions = new Hashtable<String, FunctionDef>();

	private FunctionRegistry()
	{
		add(new FunctionDef("EXPR", 12, 1, 3, false)
		{
			@Override
			public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
			{
				if (node.getArgumentCount() == 1)
				{
					return node.getArgument(0).evaluate(context, row);
				}
				Operator2 operator = OperatorRegistry.lookup((String) node.getArgument(0).evaluate(context, row));
				return new BinaryExpression2(node.getArgument(1), operator, node.getArgument(2)).evaluate(context, row);
			}
		});
		add(new FunctionDef("CASE", 12, 4, -1, false)
		{
			@Override
			public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
			{
				boolean searched = ((FunctionItem) node.function).getArguments().get(0) == null;
				Object operand = node.getArgument(0).evaluate(context, row);
				int last = node.getArgumentCount() - 1;
				for (int i = 1; i < last; i += 2)
				{
					Object when = node.getArgument(i).evaluate(context, row);
					if (searched ? Boolean.TRUE.equals(when)
						: operand != null && when != null && RowComparator.compareValues(operand, when) == 0)
					{
						return node.getArgument(i + 1).evaluate(context, row);
					}
				}
				return node.getArgument(last).evaluate(context, row);
			}

			/**
			 * The type of the first result that is no NULL; text as wide as the widest text result.
			 */
			@Override
			public DataType getType(ExecutionContext context, FunctionNode node) throws Exception
			{
				DataType type = null;
				int width = 0;
				int last = node.getArgumentCount() - 1;
				for (int i = 2; i <= last + 1; i += 2)
				{
					Argument result = node.getArgument(Math.min(i, last));
					if (result.isConstant() && result.evaluate(context, null) == null)
					{
						continue;
					}
					DataType t = result.getType(context);
					type = type == null ? t : type;
					width = t.sqlType == 12 ? Math.max(width, t.width) : width;
				}
				if (type == null)
				{
					return super.getType(context, node);
				}
				return type.sqlType == 12 ? new TypeFactory().create(12, Integer.valueOf(width), null, null) : type;
			}
		});
		add(new FunctionDef(Functions.PIVOT_PAIR, 2000, 2, 2, false)
		{
			@Override
			public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
			{
				return new Object[] { node.getArgument(0).evaluate(context, row), node.getArgument(1).evaluate(context, row) };
			}
		});
	}

	private void add(FunctionDef function)
	{
		functions.put(function.getName().toUpperCase(Locale.ROOT), function);
	}

	/**
	 * The registry all statements use.
	 */
	public static FunctionRegistry getDefault()
	{
		return DEFAULT;
	}

	/**
	 * The definition of a call. With serverOnly only functions of the data source count. An unknown
	 * function raises an error.
	 */
	public FunctionDef lookup(FunctionItem item, boolean serverOnly) throws Exception
	{
		FunctionDef function = lookup(item.getName(), item.getArguments().size(), null);
		if (function == null || (serverOnly && !function.isServerFunction()))
		{
			throw ErrorFactory.create(new ErrorRecord(393217, "'" + item.getName() + "' is not a recognized built-in function name."));
		}
		return function;
	}

	/**
	 * The definition of a function by name, or null. The number of arguments and the table the call
	 * runs on do not select among definitions, as each name has one.
	 */
	public FunctionDef lookup(String name, int argumentCount, ColumnRef table) throws Exception
	{
		return name == null ? null : functions.get(name.toUpperCase(Locale.ROOT));
	}

	/**
	 * True when the data source of the table runs the call itself: it must be one of its functions.
	 */
	public boolean accepts(ColumnRef table, FunctionItem item, boolean serverOnly) throws Exception
	{
		FunctionDef function = lookup(item.getName(), item.getArguments().size(), table);
		return function != null && function.isServerFunction();
	}
}
