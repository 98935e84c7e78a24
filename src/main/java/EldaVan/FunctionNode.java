/*
 * Evaluates a planned function call by handing itself to its FunctionDef, which reads the
 * arguments through getArgument. FunctionNodeFactory sets the definition after construction, and
 * evaluate fails while none is set. Without a definition, getType falls back on the base node's
 * type. argType lets subclasses narrow integer constants, and getDisplayText renders the call,
 * showing an EXPR call as the operation it stands for.
 */
package EldaVan;

import java.util.List;

/**
 * A function call in the plan tree: its arguments are its children, and its definition computes
 * the value from them.
 */
public class FunctionNode extends PlanNode
{
	/** The call the node was planned from, or null. */
	protected SelectItem function;
	private final String name;
	private FunctionDef definition;

	public FunctionNode(FunctionItem function, String name, List<Argument> arguments)
	{
		super(null);
		this.function = function;
		this.name = name;
		for (Argument argument : arguments)
		{
			// Each argument becomes a child node, so the argument count is the child count.
			addChild(null, (PlanNode) argument);
		}
	}

	/**
	 * A node that keeps its operands itself.
	 */
	protected FunctionNode()
	{
		super(null);
		// name stays null, so getDisplayText falls back on the call's SQL or the text null.
		this.name = null;
	}

	public String getName()
	{
		return name;
	}

	public FunctionDef getDefinition()
	{
		return definition;
	}

	void setDefinition(FunctionDef definition)
	{
		this.definition = definition;
	}

	public int getArgumentCount()
	{
		return children.size();
	}

	public Argument getArgument(int index)
	{
		return children.get(index);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return definition == null ? super.getType(context) : definition.getType(context, this);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		if (definition == null)
		{
			throw ErrorFactory.create("The function {0} has no definition.", getDisplayText());
		}
		return definition.evaluate(context, this, row);
	}

	/**
	 * The type an operand takes part in an operation with: a whole-number constant counts as the
	 * narrowest integer type that holds it, anything else as its own type.
	 */
	protected static int argType(Argument argument, DataType type, ExecutionContext context) throws Exception
	{
		// Only integer types are narrowed, and only for constants, since the value must be known
		// without a row.
		if (!argument.isConstant() || !(type.sqlType == -6 || type.sqlType == 5 || type.sqlType == 4 || type.sqlType == -5))
		{
			return type.sqlType;
		}
		// This is evaluated with no row, which a constant permits; a value that is not a number
		// keeps the declared type.
		Object value = argument.evaluate(context, null);
		if (!(value instanceof Number))
		{
			return type.sqlType;
		}
		long number = ((Number) value).longValue();
		// Picks the narrowest of TINYINT, SMALLINT, INTEGER and BIGINT that fits: a constant 300
		// of type INTEGER gives SMALLINT (5), and 5000000000 gives BIGINT (-5).
		if (number >= -128L && number <= 127L)
		{
			return -6;
		}
		if (number >= -32768L && number <= 32767L)
		{
			return 5;
		}
		return number >= -2147483648L && number <= 2147483647L ? 4 : -5;
	}

	/**
	 * The call's SQL; for EXPR(operator, left, right) the operation it stands for.
	 */
	@Override
	public String getDisplayText()
	{
		// EXPR('+', a, b) is shown as the binary operation; an unknown operator or another
		// argument count falls through to the plain call.
		if (function instanceof FunctionItem && "EXPR".equalsIgnoreCase(name) && ((FunctionItem) function).getArguments().size() == 3)
		{
			SyntaxItemList<Expression> arguments = ((FunctionItem) function).getArguments();
			AggregateRef symbol = arguments.get(0).getLiteral();
			ArithmeticOperator operator = OperatorRegistry.lookup(symbol == null ? null : symbol.getString(null));
			if (operator != null)
			{
				return SqlWriter.instance().format(new BinaryExpression(operator, arguments.get(1), arguments.get(2)));
			}
		}
		// With no call the name is shown, and a null name gives the text null.
		return function != null ? SqlWriter.instance().format(function) : String.valueOf(name);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		// other must be a FunctionNode; two calls match on name and on the DISTINCT flag, which
		// counts as false for anything but a FunctionItem.
		FunctionNode o = (FunctionNode) other;
		boolean distinct = function instanceof FunctionItem && ((FunctionItem) function).isDistinct();
		boolean otherDistinct = o.function instanceof FunctionItem && ((FunctionItem) o.function).isDistinct();
		return StringUtil.isSame(name, o.name) && distinct == otherDistinct;
	}
}
