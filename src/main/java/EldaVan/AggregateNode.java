/*
 * Plan node of an aggregate call. evaluate gathers one value per row of the current group,
 * evaluating only the first argument, and hands the list to the static aggregate. That method also
 * serves window frames through the FRAME_ prefix, and typeOf gives the matching result type.
 * COUNT(*) and argument-less calls record a TRUE marker for every row, so every row is counted
 * regardless of NULLs. sameAs compares only the upper-cased name and the DISTINCT flag.
 */
package EldaVan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * An aggregate call: COUNT, SUM, AVG, MIN, MAX, FIRST, LAST and the like, over the rows of a group.
 */
public class AggregateNode extends GroupNode
{
	protected final FunctionItem function;

	public AggregateNode(FunctionItem function, Node parent)
	{
		super(parent);
		this.function = function;
	}

	public FunctionItem getFunction()
	{
		return function;
	}

	protected String name()
	{
		// Names are upper-cased in the root locale, so comparisons with the keyword constants do
		// not depend on the default locale.
		return function.getName().toUpperCase(Locale.ROOT);
	}

	@Override
	public boolean acceptsStar()
	{
		return name().equals(Keywords.COUNT) || name().equals(Keywords.COUNT_BIG);
	}

	private boolean isStar()
	{
		return isStar(children);
	}

	/**
	 * True when the arguments are the one * of COUNT(*).
	 */
	static boolean isStar(List<PlanNode> arguments)
	{
		return arguments.size() == 1 && arguments.get(0) instanceof ResultColumn
			&& ((ResultColumn) arguments.get(0)).isStar();
	}

	/**
	 * The aggregate of the first argument over the rows of the group.
	 */
	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (Object[] member : row.getGroup())
		{
			// Each member row is wrapped in its own RowContext, so the argument sees that row and
			// not the whole group.
			values.add(isStar() || children.isEmpty() ? Boolean.TRUE : children.get(0).evaluate(context, new RowContext(member)));
		}
		return aggregate(name(), function.isDistinct(), values, context.getConverter());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return typeOf(name(), children.isEmpty() || isStar() ? null : children.get(0).getType(context));
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		AggregateNode o = (AggregateNode) other;
		return name().equals(o.name()) && function.isDistinct() == o.function.isDistinct();
	}

	/**
	 * The type of an aggregate of values of a type.
	 */
	static DataType typeOf(String name, DataType argument)
	{
		TypeFactory types = new TypeFactory();
		// A FRAME_ prefix is stripped, so FRAME_SUM is typed like SUM.
		String n = name.startsWith("FRAME_") ? name.substring(6) : name;
		if (n.equals(Keywords.COUNT) || n.equals(Keywords.COUNT_DISTINCT))
		{
			// Type codes are java.sql.Types: 4 INTEGER for COUNT, -5 BIGINT for COUNT_BIG, 8
			// DOUBLE for MEAN, and 12 VARCHAR when the argument type is unknown.
			return types.create(4, (Integer) null, null, null);
		}
		if (n.equals(Keywords.COUNT_BIG))
		{
			return types.create(-5, (Integer) null, null, null);
		}
		if (n.equals(Keywords.MEAN))
		{
			return types.create(8, (Integer) null, null, null);
		}
		if (argument == null)
		{
			return types.create(12, (Integer) null, null, null);
		}
		// A SUM of TINYINT, SMALLINT or INTEGER widens to BIGINT, so SUM over INTEGER is typed -5.
		// Other types, such as DECIMAL, keep the argument's type.
		if (n.equals(Keywords.SUM) && (argument.sqlType == -6 || argument.sqlType == 5 || argument.sqlType == 4))
		{
			return types.create(-5, (Integer) null, null, null);
		}
		return argument;
	}

	/**
	 * Aggregates values. NULLs are skipped except by FIRST, LAST and their window forms; DISTINCT
	 * counts equal values once. SUM and AVG of no value give NULL, COUNT gives 0.
	 */
	static Object aggregate(String name, boolean distinct, List<Object> values, TypeConverter converter) throws Exception
	{
		String n = name.startsWith("FRAME_") ? name.substring(6) : name;
		if (n.equals(Keywords.FIRST) || n.equals(Keywords.FIRST_VALUE))
		{
			// FIRST and LAST take the values as collected, NULLs included, so FIRST over NULL, 3
			// gives NULL.
			return values.isEmpty() ? null : values.get(0);
		}
		if (n.equals(Keywords.LAST) || n.equals(Keywords.LAST_VALUE))
		{
			return values.isEmpty() ? null : values.get(values.size() - 1);
		}
		List<Object> present = new ArrayList<Object>();
		for (Object value : values)
		{
			if (value != null)
			{
				present.add(value);
			}
		}
		if (distinct || n.equals(Keywords.COUNT_DISTINCT))
		{
			// The set keeps first-seen order and uses equals, so Integer 1 and Long 1 remain two
			// distinct values.
			present = new ArrayList<Object>(new LinkedHashSet<Object>(present));
		}
		if (n.equals(Keywords.COUNT) || n.equals(Keywords.COUNT_DISTINCT))
		{
			return Integer.valueOf(present.size());
		}
		if (n.equals(Keywords.COUNT_BIG))
		{
			return Long.valueOf(present.size());
		}
		if (n.equals(Keywords.ANY_VALUE))
		{
			return present.isEmpty() ? null : present.get(0);
		}
		// Only the COUNT variants return a non-NULL result for an empty or all-NULL group;
		// ANY_VALUE and everything below give NULL then.
		if (present.isEmpty())
		{
			return null;
		}
		if (n.equals(Keywords.MIN) || n.equals(Keywords.MAX))
		{
			Object best = present.get(0);
			for (Object value : present)
			{
				// Ties keep the earlier value, since only a strictly smaller or larger value
				// replaces it.
				int c = compare(value, best, converter);
				if (n.equals(Keywords.MIN) ? c < 0 : c > 0)
				{
					best = value;
				}
			}
			return best;
		}
		// The result kind follows the inputs: all integer types give a Long, any Double or Float
		// gives a Double, and otherwise the exact BigDecimal sum is returned. For example, 1 and 2
		// give Long 3, while 1 and 2.5f give Double 3.5.
		boolean whole = true;
		boolean floating = false;
		BigDecimal sum = BigDecimal.ZERO;
		for (Object value : present)
		{
			whole &= value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
			floating |= value instanceof Double || value instanceof Float;
			sum = sum.add(converter.asDecimal(value, BigDecimal.ZERO));
		}
		if (n.equals(Keywords.MEAN))
		{
			// The mean divides the decimal sum by the non-NULL count only, so 1, NULL, 2 gives
			// 1.5.
			return Double.valueOf(sum.doubleValue() / present.size());
		}
		if (whole)
		{
			// A whole sum outside the long range makes longValueExact throw ArithmeticException.
			return Long.valueOf(sum.longValueExact());
		}
		return floating ? (Object) Double.valueOf(sum.doubleValue()) : sum;
	}

	/**
	 * Compares two values: numbers by value, anything else by its natural order or its text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b, TypeConverter converter) throws Exception
	{
		if (a instanceof Number && b instanceof Number)
		{
			// Numbers of different classes, such as Integer 2 and Double 2.0, compare equal
			// through their decimal values.
			return converter.asDecimal(a, null).compareTo(converter.asDecimal(b, null));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b))
		{
			return ((Comparable) a).compareTo(b);
		}
		// Values of mixed non-numeric types fall back to comparing their toString text.
		return a.toString().compareTo(b.toString());
	}
}
