/*
 * Evaluates a BinaryCondition against a row as a plan node: children 0 and 1 give the left and
 * right values. evaluate tries its steps in order: an element match for = and IN on array columns,
 * then the operators that handle NULL themselves, then NULL for any NULL operand, then LIKE,
 * CONTAINS or an ordered compare. compare chooses how to compare from the types of the operands.
 */
package EldaVan;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A comparison: =, &lt;&gt;, &lt;, &gt;, &lt;=, &gt;=, LIKE, [NOT] IN, IS [NOT] NULL/TRUE/FALSE, IS [NOT]
 * DISTINCT FROM and CONTAINS, with the three-valued logic of SQL.
 */
public class BinaryCondNode extends ConditionNode<BinaryCondition>
{
	public BinaryCondNode(BinaryCondition condition, Node parent, JoinSpec join, boolean allowAnother)
	{
		super(condition, parent, join, allowAnother);
	}

	public void setLeft(PlanNode left)
	{
		addChild(Integer.valueOf(0), left);
	}

	public void setRight(PlanNode right)
	{
		addChild(null, right);
	}

	/**
	 * True when the right side must be one value: for every operator but IN and NOT IN.
	 */
	public boolean expectsSingleValue()
	{
		return condition.getOperator() != Operator.IN && condition.getOperator() != Operator.NOT_IN;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object left = children.get(0).evaluate(context, row);
		Object right = children.get(1).evaluate(context, row);
		TypeConverter converter = context.getConverter();
		// A match on an array element makes = and IN TRUE at once. With no match, evaluation goes
		// on to the normal comparison of the whole value.
		if ((condition.getOperator() == Operator.EQUAL || condition.getOperator() == Operator.IN) && right != null && elementIn(left, right, converter))
		{
			return Boolean.TRUE;
		}
		switch (condition.getOperator())
		{
			// These four never give NULL: two NULLs count as the same, and a NULL against a value
			// counts as different.
			case IS:
				return Boolean.valueOf(same(left, right, converter));
			case IS_NOT:
				return Boolean.valueOf(!same(left, right, converter));
			case DISTINCT_FROM:
				return Boolean.valueOf(!same(left, right, converter));
			case NOT_DISTINCT_FROM:
				return Boolean.valueOf(same(left, right, converter));
			case IN:
				return in(left, right, converter);
			case NOT_IN:
			{
				Object in = in(left, right, converter);
				// NOT IN keeps an unknown result unknown: 3 NOT IN (1, NULL) gets null from in and
				// returns null.
				return in == null ? null : Boolean.valueOf(!((Boolean) in).booleanValue());
			}
			default:
				break;
		}
		// All of the remaining operators give NULL (unknown) when either side is NULL.
		if (left == null || right == null)
		{
			return null;
		}
		switch (condition.getOperator())
		{
			case LIKE:
				return Boolean.valueOf(like(converter.asString(left, ""), converter.asString(right, "")));
			case CONTAINS:
				// Locale.ROOT makes the case folding independent of the default locale.
				return Boolean.valueOf(converter.asString(left, "").toLowerCase(Locale.ROOT)
					.contains(converter.asString(right, "").toLowerCase(Locale.ROOT)));
			default:
				int c = compare(left, right, converter);
				switch (condition.getOperator())
				{
					case EQUAL:
						return Boolean.valueOf(c == 0);
					case NOT_EQUAL:
						return Boolean.valueOf(c != 0);
					case BIGGER:
						return Boolean.valueOf(c > 0);
					case BIGGER_EQUAL:
						return Boolean.valueOf(c >= 0);
					case SMALLER:
						return Boolean.valueOf(c < 0);
					case SMALLER_EQUAL:
						return Boolean.valueOf(c <= 0);
					default:
						// Reached only for an operator that none of the branches above handle.
						throw ErrorFactory.create(new ErrorRecord(393220, "The operator " + condition.getOperator() + " is not supported."));
				}
		}
	}

	private static boolean same(Object left, Object right, TypeConverter converter) throws Exception
	{
		return left == null || right == null ? left == right : compare(left, right, converter) == 0;
	}

	/**
	 * True when the left side is an array column (other:isarray) one of whose elements the value
	 * or list holds: = on such a column matches the rows that have the value among their elements.
	 */
	private boolean elementIn(Object value, Object list, TypeConverter converter) throws Exception
	{
		// The element match applies only when the left child is a ResultColumn with column
		// metadata.
		ColumnMeta meta = children.get(0) instanceof ResultColumn ? ((ResultColumn) children.get(0)).getMeta() : null;
		if (value == null || meta == null || !StringUtils.toBoolean(meta.getProperty("other:isarray"), false))
		{
			return false;
		}
		try
		{
			// The left value's text is parsed as an array, and each element is tested with in
			// against the right side.
			for (Object element : ArrayValueConverter.forColumn(meta).parseArray(converter.asString(value, "")))
			{
				if (Boolean.TRUE.equals(in(element, list, converter)))
				{
					return true;
				}
			}
		}
		catch (Exception complex)
		{
			// An array the converter cannot read (one of objects) matches only as its whole text, which
			// ValueEncoder.storeValues keeps.
		}
		return false;
	}

	/**
	 * TRUE when a value of the list equals the value, else NULL when the value or one of the list
	 * is NULL, else FALSE.
	 */
	private static Object in(Object value, Object list, TypeConverter converter) throws Exception
	{
		// The right side is turned into an array: an Object[] is used as it is, a Collection is
		// copied, and any other value is wrapped. 5 IN (1, NULL) gives null, 5 IN (5, NULL) gives
		// TRUE, and NULL IN () gives FALSE.
		Object[] values = list instanceof Object[] ? (Object[]) list
			: list instanceof Collection ? ((Collection<?>) list).toArray() : new Object[] { list };
		if (value == null)
		{
			return values.length == 0 ? Boolean.FALSE : null;
		}
		boolean unknown = false;
		for (Object v : values)
		{
			if (v == null)
			{
				unknown = true;
			}
			else if (compare(value, v, converter) == 0)
			{
				return Boolean.TRUE;
			}
		}
		return unknown ? null : Boolean.FALSE;
	}

	/**
	 * Compares two values; a number with text compares as numbers, a boolean with text by its text,
	 * dates with text as dates.
	 */
	static int compare(Object left, Object right, TypeConverter converter) throws Exception
	{
		if (left instanceof Number || right instanceof Number)
		{
			// A number on either side makes both compare as decimals, so the text "10" is greater
			// than 9, where a text comparison would say it is smaller.
			return converter.asDecimal(left, null).compareTo(converter.asDecimal(right, null));
		}
		if (left instanceof java.util.Date || right instanceof java.util.Date)
		{
			// Both sides are converted to Timestamp and compared in time order.
			return ((java.sql.Timestamp) converter.convert(left, 93, 0, null))
				.compareTo((java.sql.Timestamp) converter.convert(right, 93, 0, null));
		}
		if (left instanceof Boolean || right instanceof Boolean)
		{
			// The left side is converted and its text parsed back to a Boolean, then compared with
			// the converted right side.
			return Boolean.valueOf(converter.convert(left, 16, 0, null).toString())
				.compareTo((Boolean) converter.convert(right, 16, 0, null));
		}
		return AggregateNode.compare(left, right, converter);
	}

	/**
	 * LIKE: % matches any text, _ any one character, ignoring case.
	 */
	static boolean like(String value, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
		{
			// Every character other than % and _ is quoted, so regex characters such as '.' match
			// only themselves; the pattern has no escape character, so % and _ always act as
			// wildcards. 'a_c%' matches "ABCdef".
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets the wildcards match line breaks too, and matches() requires the whole value
		// to match.
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	@Override
	protected boolean sameAs(Node other)
	{
		// Two nodes count as the same when their operators match; other must be a BinaryCondNode,
		// or the cast fails.
		return condition.getOperator() == ((BinaryCondNode) other).condition.getOperator();
	}
}
