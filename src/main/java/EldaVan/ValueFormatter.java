/*
 * Turns values into text for output. Null stays null, and java.sql.Date uses the date pattern
 * while every other java.util.Date (Timestamp, Time) uses the date-time pattern. BigDecimal gives
 * its plain digits and anything else its toString. The setters change the patterns used by later
 * format calls.
 */
package EldaVan;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes values as text: dates with the date format, times and timestamps with the date-time
 * format, numbers in plain form, everything else by its string form.
 */
public class ValueFormatter
{
	private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	private String dateFormat = "yyyy-MM-dd";

	/**
	 * The pattern is not checked here; a bad one fails with IllegalArgumentException when format
	 * next builds a SimpleDateFormat from it.
	 */
	public void setDateTimeFormat(String format)
	{
		this.dateTimeFormat = format;
	}

	public void setDateFormat(String format)
	{
		this.dateFormat = format;
	}

	public String format(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof java.util.Date)
		{
			// java.sql.Date must be tested inside this branch because it is itself a
			// java.util.Date; a new SimpleDateFormat per call means no formatter state is shared
			// between calls.
			return new SimpleDateFormat(value instanceof java.sql.Date ? dateFormat : dateTimeFormat, Locale.ROOT).format((java.util.Date) value);
		}
		if (value instanceof java.math.BigDecimal)
		{
			// Plain form keeps exponents out, e.g. 1E+3 is written 1000.
			return ((java.math.BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * Writes a date value with the date-time format, in the local time zone.
	 */
	public String format(DateValue value)
	{
		// The cast makes the call pick the Object overload above.
		return format((Object) value.getValue());
	}

	/**
	 * The text with its {n} placeholders filled in from the arguments; a placeholder without an
	 * argument stays.
	 */
	public String format(String text, String[] args)
	{
		return StringUtils.format(text, true, (Object[]) args);
	}
}
