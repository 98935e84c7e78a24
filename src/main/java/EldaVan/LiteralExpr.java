/*
 * An expression that is either a fixed value or a parameter. Only parameters have a name, so
 * literal checks test name == null.
 */
package EldaVan;

/**
 * A literal value or a query parameter (? or @name). Parameters have a name and, for ?, their
 * position among the statement's ? marks (from 1).
 */
public class LiteralExpr extends Expression implements NamedExpression
{
	private final AggregateRef value;
	private final String name;
	int position;

	public LiteralExpr(ValueType type, String text)
	{
		this(new AggregateRef(type, text));
	}

	public LiteralExpr(AggregateRef value)
	{
		this.value = value;
		this.name = null;
	}

	/**
	 * Creates a parameter: "?" or "@name".
	 */
	public LiteralExpr(String name)
	{
		// A parameter has no value, so evaluate gives the null value and getValue gives null.
		this.value = null;
		this.name = name;
	}

	public boolean isParameter()
	{
		return name != null;
	}

	/**
	 * The parameter's name as written ("?" or "@name"), or null for a literal.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The position of a ? parameter (from 1), 0 otherwise.
	 */
	public int getPosition()
	{
		return position;
	}

	@Override
	public boolean isLiteral()
	{
		return name == null;
	}

	@Override
	public AggregateRef getLiteral()
	{
		return value;
	}

	public boolean isNull()
	{
		// A parameter is never NULL here, even though it has no value.
		return name == null && (value == null || value.isNull());
	}

	@Override
	public boolean isConstant()
	{
		return name == null;
	}

	@Override
	public AggregateRef evaluate()
	{
		return value == null ? AggregateRef.nullValue() : value;
	}

	/**
	 * The literal's value; null for a parameter.
	 */
	public Object getValue()
	{
		return value == null ? null : value.getValue();
	}

	/**
	 * The java.sql.Types code of the literal's value; 0 (NULL) for a parameter.
	 */
	public int getType()
	{
		return value == null ? 0 : value.getSqlType();
	}

	@Override
	public boolean isResolvable()
	{
		return isLiteral();
	}

	/**
	 * The type of a literal: INTEGER or DOUBLE for a number, BOOLEAN, TIMESTAMP for a date, VARCHAR
	 * for text; null (unknown) for NULL and for text written as a date ('2024-01-31', '2024-01-31
	 * 10:00:00'), which may be compared with a date or with text.
	 */
	@Override
	public DataType getDataType()
	{
		if (!isLiteral() || isNull())
		{
			return null;
		}
		int sqlType;
		switch (value.getType())
		{
			case NUMBER:
				// Long.MIN_VALUE is getLong's fallback, so a number whose result equals it is
				// typed DOUBLE and any other INTEGER; for example 12 is INTEGER.
				sqlType = value.getLong(Long.MIN_VALUE) == Long.MIN_VALUE ? java.sql.Types.DOUBLE : java.sql.Types.INTEGER;
				break;
			case BOOLEAN:
				sqlType = java.sql.Types.BOOLEAN;
				break;
			case DATETIME:
				sqlType = java.sql.Types.TIMESTAMP;
				break;
			case BINARY:
				sqlType = java.sql.Types.VARBINARY;
				break;
			default:
				try
				{
					// Text that parses as a date gets no type, so it can be compared with a date
					// or with text; "abc" fails the parse and becomes VARCHAR.
					DateValue.parse(value.getString(""), false, true);
					return null;
				}
				catch (ConfigException e)
				{
					sqlType = java.sql.Types.VARCHAR;
				}
		}
		// Precision, scale and the last value are left at 0.
		return new DataType(sqlType, 0, 0, 0);
	}
}
