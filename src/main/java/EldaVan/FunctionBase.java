/*
 * Adapts text-based functions to the engine's function interface. evaluate turns every argument
 * into text with the context's converter, then dispatches on which of ValueFunction,
 * ScalarFunction or Function the subclass implements, checked in that order. getName derives the
 * name from the class.
 */
package EldaVan;

/**
 * A function over text: the values of its arguments reach it as text, and it is known by its
 * class name without "Function" (AsinFunction is ASIN).
 */
public abstract class FunctionBase extends AbstractFunction
{
	protected FunctionBase()
	{
		super(null, 12, 0, -1);
	}

	@Override
	public String getName()
	{
		return StringUtils.nameOf(this);
	}

	/**
	 * A ValueFunction gets the first argument as its value and the others as its list.
	 */
	@Override
	public Object evaluate(ExecutionContext context, Object[] args) throws Exception
	{
		String[] text = new String[args.length];
		for (int i = 0; i < args.length; i++)
		{
			text[i] = context.getConverter().asString(args[i], null);
		}
		if (this instanceof ValueFunction)
		{
			// Math.min keeps the split valid on zero arguments: no arguments give a null value and
			// an empty list, and (a, b, c) give a and [b, c].
			return ((ValueFunction) this).apply(text.length == 0 ? null : text[0], java.util.Arrays.copyOfRange(text, Math.min(1, text.length), text.length));
		}
		// A subclass that implements none of the three fails here with ClassCastException.
		return this instanceof ScalarFunction ? ((ScalarFunction) this).evaluate(text) : ((Function) this).call(text);
	}
}
