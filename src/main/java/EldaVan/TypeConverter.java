/*
 * Converts values between Java forms. asDecimal is the hub: it turns numbers, booleans and text
 * into BigDecimal, and the long, double and range-checked integer conversions are built on it.
 * convert picks a target form by type code and parses numbers written for a locale when one is
 * given. It reads dates and times through asTimestamp, which falls back to DateValue.parse for
 * zoned text. Failures surface as exceptions made by ErrorFactory.
 */
package EldaVan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Converts run-time values between the Java forms of the SQL types.
 */
public class TypeConverter
{
	public String asString(Object value, String defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof BigDecimal)
		{
			// toPlainString avoids exponent notation, so 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public long asLong(Object value, long defaultValue) throws Exception
	{
		BigDecimal decimal = asDecimal(value, null);
		// Truncates toward zero, so -2.7 gives -2.
		return decimal == null ? defaultValue : decimal.setScale(0, RoundingMode.DOWN).longValue();
	}

	public double asDouble(Object value, double defaultValue) throws Exception
	{
		// Other Number wrappers convert directly. BigDecimal and BigInteger go through asDecimal,
		// and so does text, which may raise a conversion error.
		if (value instanceof Number && !(value instanceof BigDecimal) && !(value instanceof BigInteger))
		{
			return ((Number) value).doubleValue();
		}
		BigDecimal decimal = asDecimal(value, null);
		return decimal == null ? defaultValue : decimal.doubleValue();
	}

	/**
	 * The value as a decimal: numbers as they are, booleans as 1 and 0, text parsed. Text that is
	 * no number raises a conversion error.
	 */
	public BigDecimal asDecimal(Object value, BigDecimal defaultValue) throws Exception
	{
		return asDecimal(value, defaultValue, null);
	}

	private BigDecimal asDecimal(Object value, BigDecimal defaultValue, Locale locale) throws Exception
	{
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof BigDecimal)
		{
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger)
		{
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Double || value instanceof Float)
		{
			// valueOf goes through the double's shortest decimal string, so 0.1 becomes 0.1 rather
			// than its exact binary expansion.
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Number)
		{
			// Other Number types, such as Integer or Long, are read as long, so any fraction they
			// hold is dropped.
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		// Anything else is read from its trimmed toString.
		String text = value.toString().trim();
		if (locale != null)
		{
			// The locale parse counts only when it consumed the whole text. With a German locale,
			// 1.234,5 gives 1234.5; partial matches fall through to the plain parse.
			ParsePosition position = new ParsePosition(0);
			Number number = NumberFormat.getInstance(locale).parse(text, position);
			if (number != null && position.getIndex() == text.length())
			{
				return asDecimal(number, defaultValue, null);
			}
		}
		try
		{
			// The plain parse accepts forms such as -12.50 or 1E3, but no grouping separators.
			return new BigDecimal(text);
		}
		catch (NumberFormatException e)
		{
			throw ErrorFactory.create("Conversion failed when converting the value '{0}' to a number.", text);
		}
	}

	/**
	 * The value in the Java form of a type: Boolean, Byte (TINYINT), Short (SMALLINT and TINYINT
	 * UNSIGNED), Integer, Long, Float, Double, BigDecimal (rounded to the precision for
	 * DECIMAL/NUMERIC when one is given), String, or java.sql date and time values. A whole number
	 * out of the range of an integer type raises an overflow error. The locale, when given, reads
	 * numbers written for it.
	 */
	public Object convert(Object value, int sqlType, int precision, Locale locale) throws Exception
	{
		if (value == null)
		{
			return null;
		}
		switch (sqlType)
		{
			// Boolean kinds read true or false text in any case directly. Anything else is true
			// when its number is non-zero, so 2 is true and yes raises a conversion error.
			case -7: case 16:
				if (value instanceof Boolean)
				{
					return value;
				}
				if (value instanceof String)
				{
					String text = ((String) value).trim();
					if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
					{
						return Boolean.valueOf(text);
					}
				}
				return Boolean.valueOf(asDecimal(value, null, locale).signum() != 0);
			case -6:
				// Integer kinds truncate toward zero and then check the range, so 127.9 gives 127
				// but 128 overflows; the cast after the check cannot wrap.
				return Byte.valueOf((byte) inRange(value, locale, -128L, 127L, "tinyint"));
			case 5:
				return Short.valueOf((short) inRange(value, locale, -32768L, 32767L, "smallint"));
			case 5000:
				// Codes 5000 to 5003 are the unsigned types their overflow names give. Each is
				// carried in the next wider Java type; for example, tinyint unsigned, 0 to 255, is
				// carried in a Short.
				return Short.valueOf((short) inRange(value, locale, 0L, 255L, "tinyint unsigned"));
			case 4:
				return Integer.valueOf((int) inRange(value, locale, -2147483648L, 2147483647L, "int"));
			case 5001:
				return Integer.valueOf((int) inRange(value, locale, 0L, 65535L, "smallint unsigned"));
			case -5:
				return Long.valueOf(inRange(value, locale, Long.MIN_VALUE, Long.MAX_VALUE, "bigint"));
			case 5002:
				return Long.valueOf(inRange(value, locale, 0L, 4294967295L, "int unsigned"));
			case 5003:
			{
				// Kept as a BigDecimal because the upper bound exceeds a long. Negative values and
				// values above the bound overflow.
				BigDecimal decimal = asDecimal(value, null, locale).setScale(0, RoundingMode.DOWN);
				if (decimal.signum() < 0 || decimal.compareTo(new BigDecimal("18446744073709551615")) > 0)
				{
					throw overflow("bigint unsigned");
				}
				return decimal;
			}
			case 6: case 7:
				// Numbers go straight to asDouble, while text is parsed first so a locale applies;
				// the default 0.0 is never used, since null returns at the top.
				return Float.valueOf((float) asDouble(asDecimalOrNumber(value, locale), 0.0));
			case 8:
				return Double.valueOf(asDouble(asDecimalOrNumber(value, locale), 0.0));
			case 2: case 3:
			{
				BigDecimal decimal = asDecimal(value, null, locale);
				// MathContext rounds half up, so 123.456 with precision 4 gives 123.5. Values
				// already within the precision are returned untouched.
				return precision > 0 && decimal.precision() > precision
					? decimal.round(new java.math.MathContext(precision)) : decimal;
			}
			case 1: case 12: case -1: case -15: case -9: case -16:
				// Text kinds use asString, so a BigDecimal prints without an exponent.
				return asString(value, null);
			case 91:
				// Values that are not a Date go through asTimestamp and keep only its local date.
				return value instanceof Date ? value : Date.valueOf(asTimestamp(value).toLocalDateTime().toLocalDate());
			case 92:
				// Text such as 9:05:30 is read directly as a time; other values take the time part
				// of their timestamp.
				return value instanceof Time ? value : value.toString().trim().matches("\\d{1,2}:\\d\\d:\\d\\d") ? Time.valueOf(value.toString().trim())
					: Time.valueOf(asTimestamp(value).toLocalDateTime().toLocalTime());
			case 93:
				return asTimestamp(value);
			default:
				// Unknown codes return the value unchanged.
				return value;
		}
	}

	private Object asDecimalOrNumber(Object value, Locale locale) throws Exception
	{
		// Number values keep their direct doubleValue path in asDouble; only other values are
		// parsed.
		return value instanceof Number ? value : asDecimal(value, null, locale);
	}

	private long inRange(Object value, Locale locale, long min, long max, String typeName) throws Exception
	{
		BigDecimal decimal = asDecimal(value, null, locale).setScale(0, RoundingMode.DOWN);
		if (decimal.compareTo(BigDecimal.valueOf(min)) < 0 || decimal.compareTo(BigDecimal.valueOf(max)) > 0)
		{
			throw overflow(typeName);
		}
		// The checked value lies within min and max, so longValue is exact.
		return decimal.longValue();
	}

	private static Exception overflow(String typeName)
	{
		return ErrorFactory.create("Arithmetic overflow error converting expression to data type {0}.", typeName);
	}

	private static Timestamp asTimestamp(Object value) throws Exception
	{
		if (value instanceof Timestamp)
		{
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date)
		{
			return new Timestamp(((java.util.Date) value).getTime());
		}
		// Replacing T lets ISO text with a T between date and time fit the layout
		// Timestamp.valueOf reads.
		String text = value.toString().trim().replace('T', ' ');
		try
		{
			// Ten characters are taken as a date alone and read at local midnight. Longer text
			// must be yyyy-mm-dd hh:mm:ss with an optional fraction, or it falls to the zoned
			// parse below.
			return text.length() == 10 ? new Timestamp(Date.valueOf(text).getTime()) : Timestamp.valueOf(text);
		}
		catch (IllegalArgumentException e)
		{
			// A time with its zone (Z, +02:00), as the API writes them, is read in UTC, as its rows are.
			try
			{
				return Timestamp.valueOf(DateValue.parse(text, false, true).format("yyyy-MM-dd HH:mm:ss.fff"));
			}
			catch (ConfigException notDate)
			{
				throw ErrorFactory.create("Conversion failed when converting the value '{0}' to a date.", value);
			}
		}
	}

	/**
	 * The value as a date: dates as they are, text read by DateValue.parse. Text that is no date
	 * raises a conversion error; null gives the default.
	 */
	public DateValue asDate(Object value, DateValue defaultValue) throws Exception
	{
		if (value == null || value instanceof DateValue)
		{
			return value == null ? defaultValue : (DateValue) value;
		}
		if (value instanceof java.util.Date)
		{
			// The second argument is 1 for a java.sql.Date, 2 for a java.sql.Time, and 0 for any
			// other date, including a Timestamp.
			return new DateValue((java.util.Date) value, value instanceof Date ? 1 : value instanceof Time ? 2 : 0);
		}
		try
		{
			// Text is read from toString, and both kinds of parse failure become the same
			// conversion error.
			return DateValue.parse(value.toString());
		}
		catch (ConfigException | DateException e)
		{
			throw ErrorFactory.create("Conversion failed when converting the value '{0}' to a date.", value);
		}
	}
}
