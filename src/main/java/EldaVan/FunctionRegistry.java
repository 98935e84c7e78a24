/*
 * Maps upper-cased names to function definitions. The constructor registers the built-ins, one per
 * name, and getDefault hands out one shared instance of the SystemFunctionTable subclass. Lookups
 * ignore case and the argument count, so a call with the wrong count still finds its definition.
 * lookup by item throws for an unknown name, while lookup by name returns null.
 */
package EldaVan;

import java.sql.JDBCType;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The functions the engine knows, by name. EXPR is the function the planner turns arithmetic,
 * concatenation and bitwise AND into: EXPR(operator, left, right), or EXPR(value); CASE(operand
 * or NULL, when, then, ..., else or NULL) is the CASE expression; PIVOT_PAIR
 * pairs a pivot column with its value for a pivot aggregation. Beside them it holds the function
 * library (the AbstractFunction files) and DATEADD, NEGATE, SCOPE_IDENTITY and CONTAINS, which rewritten SQL calls,
 * and CAST.
 */
public class FunctionRegistry
{
	/**
	 * This is built once when the class loads, so every statement shares the same table.
	 */
	private static final FunctionRegistry DEFAULT = new SystemFunctionTable();

	/** The units of DATEADD, with the Calendar field and the multiple of it each stands for. */
	private static final String[] DATE_UNITS = { "year", "quarter", "month", "week", "day", "hour", "minute", "second", "millisecond" };
	/**
	 * The arrays run parallel to DATE_UNITS: quarter adds three months and week adds seven days,
	 * so DATEADD('quarter', 2, d) adds six months.
	 */
	private static final int[] DATE_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.DATE, Calendar.DATE,
		Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
	private static final int[] DATE_FACTORS = { 1, 3, 1, 7, 1, 1, 1, 1, 1 };

	private final Hashtable<String, FunctionDef> functions = new Hashtable<String, FunctionDef>();

	FunctionRegistry()
	{
		add(new FunctionDef("EXPR", 12, 1, 3, false)
		{
			@Override
			public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
			{
				// EXPR(value) returns the value as it is; the three-argument form evaluates the
				// operator symbol, which must give a String, and applies it through an
				// ArithmeticNode.
				if (node.getArgumentCount() == 1)
				{
					return node.getArgument(0).evaluate(context, row);
				}
				ArithmeticOperator operator = OperatorRegistry.lookup((String) node.getArgument(0).evaluate(context, row));
				return new ArithmeticNode(node.getArgument(1), operator, node.getArgument(2)).evaluate(context, row);
			}
		});
		add(new FunctionDef("CASE", 12, 4, -1, false)
		{
			@Override
			public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
			{
				// A searched CASE is recognised by the parsed call's first argument being null,
				// not by the evaluated operand.
				boolean searched = ((FunctionItem) node.function).getArguments().get(0) == null;
				Object operand = node.getArgument(0).evaluate(context, row);
				int last = node.getArgumentCount() - 1;
				// After the operand the arguments come in when/then pairs, and the last one is the
				// else. For CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b' ELSE 'c' END there are six
				// arguments, last is 5, and i takes 1 and 3.
				for (int i = 1; i < last; i += 2)
				{
					Object when = node.getArgument(i).evaluate(context, row);
					// A searched branch needs TRUE, so NULL and FALSE fall through; a simple
					// branch never matches when the operand or the when value is NULL.
					if (searched ? Boolean.TRUE.equals(when)
						: operand != null && when != null && RowComparator.compareValues(operand, when) == 0)
					{
						return node.getArgument(i + 1).evaluate(context, row);
					}
				}
				// With no match the else is returned, which evaluates to null when the CASE has no
				// ELSE.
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
				// Visits every then result and, through i = last + 1 clamped by Math.min, the
				// else: with six arguments it reads 2, 4 and 5.
				for (int i = 2; i <= last + 1; i += 2)
				{
					Argument result = node.getArgument(Math.min(i, last));
					// A constant NULL result says nothing about the type and is skipped.
					if (result.isConstant() && result.evaluate(context, null) == null)
					{
						continue;
					}
					DataType t = result.getType(context);
					// The first typed result sets the type, while text widths are tracked over all
					// results, so THEN 'ab' ELSE 'abcde' gives VARCHAR of width 5.
					type = type == null ? t : type;
					width = t.sqlType == 12 ? Math.max(width, t.width) : width;
				}
				if (type == null)
				{
					// When every result is NULL, the plain result type of this definition is used.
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
				// The pair is returned as a two-element array of the column and its value.
				return new Object[] { node.getArgument(0).evaluate(context, row), node.getArgument(1).evaluate(context, row) };
			}
		});
		for (FunctionDef function : new FunctionDef[] { new AsinFunction(), new CurrentTimeFunction(), new DateValidateFunction(),
			new DigestFunction(), new ExtractFunction(), new FormatFunction(), new HourFunction(), new IfFunction(), new JsonMaxFunction(),
			new Log10Function(), new RtrimFunction(), new SinFunction(), new SysUtcDateTimeFunction(), new WeekNumberFunction(),
			new YearFunction(), new DateRangeFunction(NextQuarterFunction::new), new DateRangeFunction(LastWeekDateRange::new),
			new DateRangeFunction(YesterdayDateRange::new) })
		{
			add(function);
		}
		// DATEADD('unit', amount, date) and NEGATE(amount), which INTERVAL arithmetic is rewritten
		// into (IntervalRewriter).
		add(new AbstractFunction("DATEADD", 93, 3, 3)
		{
			@Override
			public Object evaluate(ExecutionContext context, Object[] args) throws Exception
			{
				checkArguments(args);
				String unit = context.getConverter().asString(args[0], "");
				// Units match case-insensitively; an unknown unit fails even when the date or
				// amount is NULL, because this check comes first.
				int index = CoreUtil.indexOf(DATE_UNITS, unit.toLowerCase(Locale.ROOT));
				if (index < 0)
				{
					throw ErrorFactory.create("Function", "Function '{0}': The parameter '{1}' is not supported!", new Object[] { getName(), unit });
				}
				DateValue date = context.getConverter().asDate(args[2], null);
				if (date == null || args[1] == null)
				{
					return null;
				}
				// The amount is cut to int and scaled by the unit's factor before it is added to
				// the unit's field.
				date.add(DATE_FIELDS[index], (int) context.getConverter().asLong(args[1], 0) * DATE_FACTORS[index]);
				date.setKind(0);
				return date;
			}
		});
		add(new AbstractFunction("NEGATE", 3, 1, 1)
		{
			@Override
			public Object evaluate(ExecutionContext context, Object[] args) throws Exception
			{
				checkArguments(args);
				// Negation uses decimal arithmetic for any numeric input; a value isNull accepts
				// gives NULL.
				return isNull(args[0]) ? null : context.getConverter().asDecimal(args[0], null).negate();
			}
		});
		// SCOPE_IDENTITY(), the last identity the session's inserts made, which the MySQL remoting
		// server asks for LAST_INSERT_ID(): the data source's tables take no insert, so there is none.
		add(new AbstractFunction("SCOPE_IDENTITY", -5, 0, 0)
		{
			@Override
			public Object evaluate(ExecutionContext context, Object[] args) throws Exception
			{
				checkArguments(args);
				// This always returns null, so no identity value is ever produced.
				return null;
			}
		});
		// CONTAINS(text, part), which FilterTranslator hands to the API as contains().
		add(new AbstractFunction("CONTAINS", 16, 2, 2)
		{
			@Override
			public Object evaluate(ExecutionContext context, Object[] args) throws Exception
			{
				checkArguments(args);
				// String.contains is case-sensitive; when checkParams returns false the result is
				// NULL.
				return !checkParams(args, true) ? null : Boolean.valueOf(context.getConverter().asString(args[0], null).contains(context.getConverter().asString(args[1], null)));
			}
		});
		// CAST(value, 'type'), which the parser makes of CAST(value AS type); the size of the type
		// is not applied.
		add(new AbstractFunction("CAST", 12, 2, 2)
		{
			@Override
			public Object evaluate(ExecutionContext context, Object[] args) throws Exception
			{
				// The target type is worked out from the type name each time a row is evaluated.
				return context.getConverter().convert(args[0], castType(args[1]), 0, null);
			}

			@Override
			public DataType getType(ExecutionContext context, FunctionNode node) throws Exception
			{
				// The type argument is evaluated without a row, so it must be a constant.
				return new TypeFactory().create(castType(node.getArgument(1).evaluate(context, null)), (Integer) null, null, null);
			}
		});
	}

	/**
	 * The java.sql.Types code of a CAST type such as INTEGER or VARCHAR(20); INT and DATETIME too.
	 */
	private static int castType(Object type) throws Exception
	{
		// Everything from the first parenthesis on is dropped, so 'varchar(20)' becomes VARCHAR
		// and gives 12.
		String name = type.toString().replaceAll("\\(.*", "").trim().toUpperCase(Locale.ROOT);
		try
		{
			// INT and DATETIME are renamed to the JDBCType names INTEGER and TIMESTAMP; any other
			// name must be a JDBCType constant.
			return JDBCType.valueOf(name.equals("INT") ? "INTEGER" : name.equals("DATETIME") ? "TIMESTAMP" : name).getVendorTypeNumber();
		}
		catch (IllegalArgumentException e)
		{
			// JDBCType.valueOf rejects unknown names with IllegalArgumentException, which is
			// reported here as an unknown type.
			throw ErrorFactory.create(new ErrorRecord(393217, "Type " + name + " is not a defined system type."));
		}
	}

	private void add(FunctionDef function)
	{
		// Keys are upper-cased with the root locale so lookups ignore case; a later function of
		// the same name replaces the earlier one.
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
		// With serverOnly set, a function the engine runs itself is reported as unknown too.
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
		// A null name gives null rather than failing.
		return name == null ? null : functions.get(name.toUpperCase(Locale.ROOT));
	}

	/**
	 * True when the data source of the table runs the call itself: it must be one of its functions.
	 */
	public boolean accepts(ColumnRef table, FunctionItem item, boolean serverOnly) throws Exception
	{
		FunctionDef function = lookup(item.getName(), item.getArguments().size(), table);
		// Only a registered server function is accepted, so the source runs nothing the engine
		// computes itself.
		return function != null && function.isServerFunction();
	}
}
