/*
 * Holds the parsed form of a call. clone copies the arguments and the OVER clause so a copy can be
 * changed alone, and the result type comes from the default registry by name.
 */
package EldaVan;

/**
 * A function call: name, arguments, DISTINCT and an OVER clause. CASE is the function "CASE"
 * with the arguments [operand or null, when, then, ..., else or null]; CAST is "CAST" with the
 * value and the type name as a text literal.
 */
public class FunctionItem extends SelectItem
{
	private SyntaxItemList<Expression> arguments;
	private final boolean distinct;
	private OverClause over;

	public FunctionItem(String name, SyntaxItemList<? extends Expression> arguments)
	{
		this(name, null, arguments, false, null);
	}

	public FunctionItem(String name, String alias, SyntaxItemList<? extends Expression> arguments)
	{
		this(name, alias, arguments, false, null);
	}

	@SuppressWarnings("unchecked")
	public FunctionItem(String name, String alias, SyntaxItemList<? extends Expression> arguments, boolean distinct, OverClause over)
	{
		super(name, alias, null);
		// A null list becomes an empty one, so getArguments never returns null; a given list is
		// kept as it is, not copied.
		this.arguments = arguments == null ? new SyntaxItemList<Expression>() : (SyntaxItemList<Expression>) arguments;
		this.distinct = distinct;
		this.over = over;
	}

	public SyntaxItemList<Expression> getArguments()
	{
		return arguments;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	/**
	 * The OVER clause of a window call, or null.
	 */
	public OverClause getOver()
	{
		return over;
	}

	@Override
	public Object clone()
	{
		FunctionItem c = (FunctionItem) super.clone();
		// super.clone shares the argument list, so it is replaced with a copy whose expressions
		// are cloned too.
		c.arguments = copy(arguments);
		c.over = over == null ? null : (OverClause) over.clone();
		return c;
	}

	/**
	 * True for a call of a function of the engine's library, whose result type is known.
	 */
	@Override
	public boolean isResolvable()
	{
		// This holds exactly when the name is registered in the default registry.
		return getDataType() != null;
	}

	/**
	 * The result type of a function of the engine's library, else null.
	 */
	@Override
	public DataType getDataType()
	{
		try
		{
			// Only the name counts in the lookup; size, precision and scale are zero, and any
			// lookup error gives null instead of failing.
			FunctionDef function = FunctionRegistry.getDefault().lookup(getName(), arguments.size(), null);
			return function == null ? null : new DataType(function.getResultType(), 0, 0, 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
