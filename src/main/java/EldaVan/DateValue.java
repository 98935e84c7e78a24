package EldaVan;

import java.util.Date;

/**
 * A date and time value with its unit: 0 for a timestamp, 1 for a date, 2 for a time of day.
 */
public class DateValue
{
	private final Date value;
	private final int unit;

	public DateValue(Date value, int unit)
	{
		this.value = value;
		this.unit = unit;
	}

	public Date getValue()
	{
		return value;
	}

	public int getUnit()
	{
		return unit;
	}

	@Override
	public String toString()
	{
		return unit == 1 ? new java.sql.Date(value.getTime()).toString()
			: unit == 2 ? new java.sql.Time(value.getTime()).toString() : new java.sql.Timestamp(value.getTime()).toString();
	}

	/**
	 * Reads a date ("2024-03-01", unit 1) or a date and time ("2024-03-01 09:30",
	 * "2024-03-01T09:30:00.250Z", "...+01:00", "...+0100"; unit 0). A value without a zone is in
	 * the local time zone when local is true, else in UTC. Lenient also takes a zone written
	 * after a space. Other text fails.
	 */
	public static DateValue parse(String text, boolean local, boolean lenient) throws ConfigException
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(
			"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?"
				+ (lenient ? " ?" : "") + "(Z|[+-]\\d{2}:?\\d{2})?").matcher(text == null ? "" : text.trim());
		if (!m.matches())
		{
			throw new ConfigException("parse", "The value '" + text + "' is not a valid date.");
		}
		java.util.TimeZone zone = m.group(8) == null ? (local ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone("UTC"))
			: java.util.TimeZone.getTimeZone("GMT" + (m.group(8).equals("Z") ? "" : m.group(8)));
		java.util.Calendar c = java.util.Calendar.getInstance(zone);
		c.clear();
		c.setLenient(false);
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
			m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
			m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		c.set(java.util.Calendar.MILLISECOND, m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		try
		{
			return new DateValue(c.getTime(), m.group(4) == null ? 1 : 0);
		}
		catch (IllegalArgumentException e)
		{
			throw new ConfigException("parse", "The value '" + text + "' is not a valid date.");
		}
	}

	/**
	 * Writes the value in UTC with a SimpleDateFormat pattern, where "fff" stands for the
	 * milliseconds: "yyyy-MM-dd'T'HH:mm:ss.fffZ" gives "2024-03-01T09:30:00.000+0000".
	 */
	public String format(String pattern)
	{
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern.replace("fff", "SSS"), java.util.Locale.ROOT);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(value);
	}
}
