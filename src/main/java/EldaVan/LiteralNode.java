/*
 * Turns a parsed literal into a column-like plan node that is never fetched from the data source.
 * evaluate returns the Java value that valueOf derives from the literal's AggregateRef, and
 * getType runs that same value through typeOf, so the reported type always matches the class of
 * the value returned. The index set by setIndex is read by evaluate only when isConstant returns
 * false, which this class itself never does. setOrder re-registers the node's place without
 * changing its group or table index.
 */
package EldaVan;

import java.math.BigDecimal;

/**
 * A literal value in the plan tree. It is registered like a column so it keeps its place in the
 * select list, but it is not asked of the data source.
 */
public class LiteralNode extends NamedItem implements UnboundColumn
{
	private final LiteralExpr literal;
	private int index;

	/**
	 * A literal named by its alias, or by its text.
	 */
	public LiteralNode(LiteralExpr literal, Node parent, String alias)
	{
		// Without an alias, the name is the literal's SQL text from SqlWriter, while the alias
		// argument stays null.
		super(literal, parent, alias != null ? alias : SqlWriter.instance().format(literal), alias, null);
		this.literal = literal;
	}

	/**
	 * Takes the name as given instead of formatting the literal.
	 */
	public LiteralNode(LiteralExpr literal, Node parent, String name, String alias)
	{
		super(literal, parent, name, alias, null);
		this.literal = literal;
	}

	/**
	 * The position (from 0) of the row value the node stands for while it is not constant.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * The order of the item among the items of the query.
	 */
	public void setOrder(int order)
	{
		// Passes the current group and table index back unchanged, so only the order changes.
		assign(getGroup(), getTableIndex(), order);
	}

	/**
	 * A literal has no metadata to look up.
	 */
	@Override
	public void resolve(Scope scope) throws Exception
	{
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public boolean isOptional()
	{
		return true;
	}

	@Override
	public boolean isVirtual()
	{
		return true;
	}

	/**
	 * Nor in GROUP BY (x % 3) is a literal asked of the data source.
	 */
	@Override
	public boolean isHead()
	{
		return false;
	}

	@Override
	public boolean needsBind()
	{
		return false;
	}

	@Override
	public boolean bindsToFirstTable()
	{
		return true;
	}

	@Override
	public boolean isExternal()
	{
		return false;
	}

	/**
	 * The literal's value while constant, else the row value at the index.
	 */
	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		if (!isConstant())
		{
			// index is counted from 0 while the row is read from position 1, so index 0 reads
			// getValue(1).
			return row.getValue(index + 1);
		}
		return valueOf(literal.evaluate());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// Evaluates the literal again on every call; nothing is cached.
		return typeOf(literal.evaluate());
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(literal);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		// other must be a LiteralNode or the cast throws ClassCastException; two nodes match when
		// their evaluated AggregateRefs are equal, whatever their names or aliases.
		return literal.evaluate().equals(((LiteralNode) other).literal.evaluate());
	}

	/**
	 * The Java value of a literal: numbers as Integer, Long, BigDecimal or Double by their text,
	 * booleans as Boolean, other text as String, computed values as they are.
	 */
	static Object valueOf(AggregateRef value)
	{
		// A missing value and an SQL NULL both give null.
		if (value == null || value.isNull())
		{
			return null;
		}
		// A value whose SQL type code is anything but 12 is returned as its own getValue, without
		// its text being read.
		if (value.getSqlType() != 12)
		{
			return value.getValue();
		}
		// Parsing uses the trimmed text, so " 42 " still becomes 42.
		String text = value.getString(null).trim();
		switch (value.getType())
		{
			case NUMBER:
				// An exponent sends the text to Double, so "1.5e3" gives 1500.0.
				if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
				{
					return Double.valueOf(text);
				}
				BigDecimal number = new BigDecimal(text);
				// Only whole numbers try the narrower types: "42" gives Integer 42, "3000000000"
				// gives a Long, and "12.50" (scale 2) stays a BigDecimal. Text that BigDecimal
				// can't parse throws NumberFormatException.
				if (number.scale() <= 0)
				{
					try
					{
						long whole = number.longValueExact();
						return whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE
							? (Object) Integer.valueOf((int) whole) : (Object) Long.valueOf(whole);
					}
					catch (ArithmeticException e)
					{
						// Past the long range, as in "99999999999999999999", longValueExact throws
						// and the BigDecimal is kept.
						return number;
					}
				}
				return number;
			case BOOLEAN:
				// "TRUE" (any case) and "1" give true; any other text, "yes" included, gives
				// false.
				return Boolean.valueOf(text.equalsIgnoreCase("true") || text.equals("1"));
			default:
				// This text is untrimmed, unlike the text parsed above.
				return value.getString(null);
		}
	}

	/**
	 * The type of a literal's value.
	 */
	static DataType typeOf(AggregateRef value)
	{
		// A new TypeFactory is made on each call.
		TypeFactory types = new TypeFactory();
		Object v = valueOf(value);
		// The Java class of valueOf's result is tested first, so a value with another SQL type
		// code whose getValue is an Integer still gets type 4.
		if (v instanceof Integer)
		{
			return types.create(4, (Integer) null, null, null);
		}
		if (v instanceof Long)
		{
			return types.create(-5, (Integer) null, null, null);
		}
		if (v instanceof BigDecimal)
		{
			BigDecimal d = (BigDecimal) v;
			// For 12.50 (precision 4, scale 2) this asks for create(3, 6, 4, 2); a negative scale
			// counts as 0.
			return types.create(3, Integer.valueOf(d.precision() + 2), Integer.valueOf(d.precision()), Integer.valueOf(Math.max(0, d.scale())));
		}
		if (v instanceof Double)
		{
			return types.create(8, (Integer) null, null, null);
		}
		if (v instanceof Boolean)
		{
			return types.create(16, (Integer) null, null, null);
		}
		if (value != null && value.getSqlType() != 12 && value.getSqlType() != 0)
		{
			return types.create(value.getSqlType(), (Integer) null, null, null);
		}
		if (value != null && value.getType() == ValueType.DATETIME)
		{
			return types.create(93, (Integer) null, null, null);
		}
		// Everything else is typed 12 with its text length, at least 1: "abc" gives 3, and null or
		// "" gives 1.
		return types.create(12, Integer.valueOf(v == null ? 1 : Math.max(1, v.toString().length())), null, null);
	}
}
