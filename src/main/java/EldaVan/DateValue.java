/*
 * Wraps a java.util.Date together with a unit that only decides how toString prints it. parse
 * reads ISO-style text through a regular expression and a non-lenient Calendar, and falls back to
 * the patterns of SqlDateTimes. The component constructors, getters and add methods all work in
 * the default time zone, while format and toUtcTimestamp present the instant in UTC.
 */
package EldaVan;

import java.util.Date;

/**
 * A date and time value with its unit: 0 for a timestamp, 1 for a date, 2 for a time of day.
 */
public class DateValue
{
	private Date value;
	private int unit;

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
		// The java.sql toString methods print in the default time zone; unit 1 prints only the
		// date part and unit 2 only the time.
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
		// Groups 1 to 3 are the year, month and day; 4 to 7 the hour, minute, second and fraction;
		// 8 the zone. Lenient allows one space before the zone.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(
			"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?"
				+ (lenient ? " ?" : "") + "(Z|[+-]\\d{2}:?\\d{2})?").matcher(text == null ? "" : text.trim());
		if (!m.matches())
		{
			throw new ConfigException("parse", "The value '" + text + "' is not a valid date.");
		}
		// An explicit offset becomes a custom GMT zone id and Z becomes plain GMT; TimeZone
		// accepts both GMT+0100 and GMT+01:00.
		java.util.TimeZone zone = m.group(8) == null ? (local ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone("UTC"))
			: java.util.TimeZone.getTimeZone("GMT" + (m.group(8).equals("Z") ? "" : m.group(8)));
		java.util.Calendar c = java.util.Calendar.getInstance(zone);
		c.clear();
		// Non-lenient, so an out-of-range field such as month 13 or hour 24 throws at getTime and
		// is reported as an invalid date instead of rolling over.
		c.setLenient(false);
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
			m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
			m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		// The fraction is cut or padded to three digits: .25 gives 250 ms, .5 gives 500 ms and
		// .123456 gives 123 ms.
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
		// Every fff becomes SSS; Locale.ROOT keeps month and day names the same whatever the
		// machine's locale.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern.replace("fff", "SSS"), java.util.Locale.ROOT);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(value);
	}

	/**
	 * The current date and time.
	 */
	public DateValue()
	{
		this(new Date(), 0);
	}

	public static DateValue now()
	{
		return new DateValue();
	}

	/**
	 * A date and time in the local time zone, the month from 1.
	 */
	public DateValue(int year, int month, int day, int hour, int minute, int second)
	{
		this(year, month, day, hour, minute, second, 0);
	}

	/**
	 * A date and time in the local time zone, the month from 1 and the fraction in nanoseconds.
	 */
	public DateValue(int year, int month, int day, int hour, int minute, int second, int fraction)
	{
		this(new Date(0), 0);
		// The default Calendar is lenient, so out-of-range parts roll over: month 13 becomes
		// January of the next year.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		// Nanoseconds are cut to whole milliseconds: 999999 ns gives 0 ms.
		c.set(java.util.Calendar.MILLISECOND, fraction / 1000000);
		value = c.getTime();
	}

	private java.util.Calendar calendar()
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(value);
		return c;
	}

	public int getYear()
	{
		return calendar().get(java.util.Calendar.YEAR);
	}

	/**
	 * The month, from 1 for January.
	 */
	public int getMonth()
	{
		return calendar().get(java.util.Calendar.MONTH) + 1;
	}

	public int getDay()
	{
		return calendar().get(java.util.Calendar.DAY_OF_MONTH);
	}

	public int getHour()
	{
		return calendar().get(java.util.Calendar.HOUR_OF_DAY);
	}

	public int getMinute()
	{
		return calendar().get(java.util.Calendar.MINUTE);
	}

	public int getSecond()
	{
		return calendar().get(java.util.Calendar.SECOND);
	}

	/**
	 * The fraction of the second in nanoseconds.
	 */
	public int getFraction()
	{
		return calendar().get(java.util.Calendar.MILLISECOND) * 1000000;
	}

	/**
	 * The day of the week, from 0 for Sunday to 6 for Saturday.
	 */
	public int getDayOfWeek()
	{
		// Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday.
		return calendar().get(java.util.Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Sets the unit: 0 for a timestamp, 1 for a date, 2 for a time of day.
	 */
	public void setKind(int kind)
	{
		// Only the printing changes: setting 1 keeps the time of day in value, but toString stops
		// showing it.
		unit = kind;
	}

	public void addDays(int days)
	{
		add(java.util.Calendar.DATE, days);
	}

	/**
	 * Adds months; a day past the end of the month becomes its last day.
	 */
	public void addMonths(int months)
	{
		// For example, day 31 plus one month into a 30-day month lands on day 30.
		add(java.util.Calendar.MONTH, months);
	}

	/**
	 * Adds an amount to a java.util.Calendar field, in the local time zone.
	 */
	public void add(int field, int amount)
	{
		java.util.Calendar c = calendar();
		c.add(field, amount);
		value = c.getTime();
	}

	/**
	 * The value as a timestamp that shows its time in UTC.
	 */
	public java.sql.Timestamp toUtcTimestamp()
	{
		long time = value.getTime();
		// Shifts by the local offset at that instant so the timestamp's local rendering shows the
		// UTC clock time: in a zone at +2 hours, an instant shown locally as 14:00 comes out
		// showing 12:00.
		return new java.sql.Timestamp(time - java.util.TimeZone.getDefault().getOffset(time));
	}

	/**
	 * Reads a date in the local time zone: the forms parse(text, true, true) reads, else the
	 * common patterns of SqlDateTimes.
	 */
	public static DateValue parse(String text) throws Exception
	{
		try
		{
			return parse(text, true, true);
		}
		catch (ConfigException e)
		{
			// Only a ConfigException falls back here; errors from SqlDateTimes propagate.
			return parseFormatted(text, null);
		}
	}

	/**
	 * Reads a date with a java.time pattern, in the local time zone; the common patterns of
	 * SqlDateTimes when the pattern does not match or is null.
	 */
	public static DateValue parseFormatted(String text, String format) throws Exception
	{
		java.time.LocalDateTime t = SqlDateTimes.parse(text, format == null ? null : new String[] { format }, java.util.Locale.US);
		// The nanoseconds go through the seven-argument constructor, so they too are cut to
		// milliseconds.
		return new DateValue(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
	}
}
