/*
 * Immutable literal used by the SQL tree. Parsed literals keep their text and code 12 (0 for NULL)
 * whatever their kind, while computed ones keep the Java object and the code they were given.
 * getString, getLong and getDecimal convert either form on demand, using the locale only to parse
 * decimal text. Equality and hashing use kind and text, so a parsed "5" and a computed Integer 5,
 * both of kind NUMBER, are equal.
 */
package EldaVan;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A literal value: its kind, its java.sql.Types code and the value itself. Literals read from SQL
 * text keep the text (code 12, or 0 for NULL); computed ones keep the Java object of their code.
 */
public class AggregateRef
{
	private final ValueType type;
	private final int sqlType;
	private final Object value;
	private final Locale locale;

	/**
	 * Creates a literal from its SQL text.
	 */
	public AggregateRef(ValueType type, String text)
	{
		this(type, text, (Locale) null);
	}

	/**
	 * Creates a literal from its text written for a locale (null for the invariant form).
	 */
	public AggregateRef(ValueType type, String text, Locale locale)
	{
		// Null text forces kind NULL, whatever kind was passed.
		this.type = text == null ? ValueType.NULL : type;
		this.sqlType = this.type == ValueType.NULL ? 0 : 12;
		this.value = text;
		this.locale = locale;
	}

	/**
	 * Creates a literal from a Java value of a java.sql.Types code (5000-5003 are the unsigned
	 * integer codes).
	 */
	public AggregateRef(int sqlType, Object value, Locale locale)
	{
		// A null value gives kind NULL but keeps the given code.
		this.type = value == null ? ValueType.NULL : typeOf(sqlType);
		this.sqlType = sqlType;
		this.value = value;
		this.locale = locale;
	}

	private static ValueType typeOf(int sqlType)
	{
		switch (sqlType)
		{
			case 0:
				return ValueType.NULL;
			case -7:
			case 16:
				return ValueType.BOOLEAN;
			// These codes are java.sql.Types: the integer, NUMERIC, DECIMAL and floating types,
			// plus the unsigned codes, are all NUMBER. Any code not listed, such as VARCHAR or
			// CLOB, falls to STRING.
			case -6: case 5: case 4: case -5: case 2: case 3: case 6: case 7: case 8:
			case 5000: case 5001: case 5002: case 5003:
				return ValueType.NUMBER;
			case 91: case 92: case 93:
				return ValueType.DATETIME;
			case -2: case -3: case -4: case 2004:
				return ValueType.BINARY;
			default:
				return ValueType.STRING;
		}
	}

	/**
	 * The SQL NULL literal.
	 */
	public static AggregateRef nullValue()
	{
		return new AggregateRef(ValueType.NULL, null);
	}

	public ValueType getType()
	{
		return type;
	}

	/**
	 * The java.sql.Types code of the value.
	 */
	public int getSqlType()
	{
		return sqlType;
	}

	/**
	 * The value as held: the text of a literal read from SQL, or the Java object.
	 */
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return type == ValueType.NULL;
	}

	/**
	 * The value as text, or defaultValue for NULL. Decimals are written without exponent.
	 */
	public String getString(String defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof BigDecimal)
		{
			// The plain form writes, for example, 1E+3 as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * The value as a whole number; defaultValue for NULL and for values that are no whole number
	 * in the long range.
	 */
	public long getLong(long defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			return ((Number) value).longValue();
		}
		try
		{
			// Text and other values go through getDecimal: "12.5" makes longValueExact throw
			// ArithmeticException and "abc" throws NumberFormatException, and both give the
			// default.
			return getDecimal(null).longValueExact();
		}
		catch (NumberFormatException | ArithmeticException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The value as a decimal, or defaultValue for NULL; text that is no number throws.
	 */
	public BigDecimal getDecimal(BigDecimal defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof BigDecimal)
		{
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float)
		{
			// valueOf goes through Double's text form, so 0.1 becomes exactly 0.1 rather than its
			// binary expansion.
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = getString(null).trim();
		if (locale != null)
		{
			// With a locale the whole text must parse; for example, under Locale.GERMANY "1.234,5"
			// gives 1234.5. Text left partly unparsed falls through to the invariant parse below.
			DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(locale);
			format.setParseBigDecimal(true);
			ParsePosition position = new ParsePosition(0);
			Number number = format.parse(text, position);
			if (number != null && position.getIndex() == text.length())
			{
				return (BigDecimal) number;
			}
		}
		// Reached without a locale or when the locale parse fails; non-numeric text throws
		// NumberFormatException.
		return new BigDecimal(text);
	}

	/**
	 * True for text literals, which SQL writes in quotes.
	 */
	public boolean isQuoted()
	{
		return type == ValueType.STRING || type == ValueType.DATETIME;
	}

	/**
	 * Literals are equal when they have the same kind and the same text.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof AggregateRef))
		{
			return false;
		}
		AggregateRef o = (AggregateRef) other;
		String text = getString(null);
		// Text equality is exact, so "1.0" and "1" of kind NUMBER are not equal.
		return type == o.type && (text == null ? o.getString(null) == null : text.equals(o.getString(null)));
	}

	@Override
	public int hashCode()
	{
		String text = getString(null);
		return type.hashCode() * 31 + (text == null ? 0 : text.hashCode());
	}

	@Override
	public String toString()
	{
		return getString("NULL");
	}
}
