/*
 * Base of functions that work on argument values rather than on the parse tree. The tree-level
 * evaluate computes every argument in order against the current row and passes the values to the
 * subclass's evaluate. It then maps date and time results to java.sql types. checkArguments and
 * checkParams test the argument count against the limits the constructor passed to FunctionDef.
 */
package EldaVan;

/**
 * A function of the function library: the engine evaluates the arguments and hands their values
 * to evaluate. Date values it gives back become the java.sql value of their kind.
 */
public abstract class AbstractFunction extends FunctionDef
{
	/**
	 * The parts of a date a function reads.
	 */
	protected enum DatePart
	{
		YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
	}

	protected AbstractFunction(String name, int resultType, int minArgs, int maxArgs)
	{
		// The last argument is fixed to false for every function built on this class.
		super(name, resultType, minArgs, maxArgs, false);
	}

	/**
	 * The value of the call for the values of its arguments.
	 */
	public abstract Object evaluate(ExecutionContext context, Object[] args) throws Exception;

	@Override
	public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
	{
		// Arguments are evaluated eagerly, left to right, so a function can never skip evaluating
		// one.
		Object[] args = new Object[node.getArgumentCount()];
		for (int i = 0; i < args.length; i++)
		{
			args[i] = node.getArgument(i).evaluate(context, row);
		}
		Object value = evaluate(context, args);
		if (value instanceof DateValue)
		{
			DateValue date = (DateValue) value;
			long time = date.getValue().getTime();
			// Unit 1 becomes java.sql.Date, unit 2 java.sql.Time and any other unit
			// java.sql.Timestamp, all from the same millisecond time.
			return date.getUnit() == 1 ? new java.sql.Date(time) : date.getUnit() == 2 ? new java.sql.Time(time) : new java.sql.Timestamp(time);
		}
		return value instanceof java.time.LocalTime ? java.sql.Time.valueOf((java.time.LocalTime) value) : value;
	}

	/**
	 * Raises an error unless the number of arguments lies within the function's limits.
	 */
	protected void checkArguments(Object[] args) throws ConfigException
	{
		if (!checkParams(args, false))
		{
			throw ErrorFactory.create("Function", "Function '{0}': Invalid number of parameters: {1}.", new Object[] { getName(), args.length });
		}
	}

	/**
	 * True when the number of arguments lies within the function's limits and, if rejectNull is
	 * true, no argument is null.
	 */
	protected boolean checkParams(Object[] args, boolean rejectNull)
	{
		// A negative maximum means no upper limit. For example, min 1 and max 3 reject 0 and 4
		// arguments, while min 1 and max -1 accept any count from 1 up.
		boolean valid = args.length >= getMinArgs() && (getMaxArgs() < 0 || args.length <= getMaxArgs());
		for (int i = 0; valid && rejectNull && i < args.length; i++)
		{
			valid = !isNull(args[i]);
		}
		return valid;
	}

	protected boolean isNull(Object value)
	{
		return value == null;
	}

	protected Object toNumber(double value)
	{
		return Double.valueOf(value);
	}

	/**
	 * A connection option read from the settings of the connection; the default elsewhere.
	 */
	protected boolean getBooleanOption(DbContext properties, ConnectionOption option, boolean defaultValue)
	{
		// Only a Settings instance carries options; any other context gives the default.
		return properties instanceof Settings ? ((Settings) properties).getOption(option, defaultValue) : defaultValue;
	}
}
