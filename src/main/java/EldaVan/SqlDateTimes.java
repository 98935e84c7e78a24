package EldaVan;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parses and formats LocalDateTime values. Parsing tries the given patterns,
 * or, when none are given, the formatter cached for the value's length, then
 * the default patterns.
 * Formatting converts SQL-style patterns to Java patterns first.
 * 
 * Parsers are cached by value length, formatters by pattern. Pattern
 * conversions are also cached.
 */
public class SqlDateTimes
{
	/* value length; parser */
	private static ThreadLocal<HashMap> localParserCache = new ThreadLocal<>();
	/* java pattern; formatter */
	private static ThreadLocal<HashMap> localFormatterCache = new ThreadLocal<>();

	/**
	 * Shared by all threads, so every access locks on it. The formatter caches are thread-local
	 * instead.
	 */
	private static HashMap patternCache = new HashMap(); /* pattern:java pattern */

	/**
	 * the default date patterns used for parsing when neither the cached
	 * formatter nor the specified patterns match. the first matching pattern wins.
	 */
	protected static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HHmmss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HHmmss.SSS", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd hh:mm:ss.SSS a", "yyyy-MM-dd hh:mm:ss a",
		"MM/dd/yy hh:mm:ss.SSS a", "MM/dd/yy HH:mm:ss.SSS a", "MM/dd/yy HH:mm:ss a", "MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss.SSS", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm", "MM/dd/yy", "MM/dd/yyyy hh:mm:ss.SSS a", "MM/dd/yyyy hh:mm:ss a",
		"MM/dd/yyyy HH:mm:ss.SSS a", "MM/dd/yyyy HH:mm:ss a", "MM/dd/yyyy HH:mm:ss.SSS", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "MMM dd, yyyy", "MMM dd yyyy", "MMM dd yyyy hh:mma", "MMM dd yyyy hh:mm a",
		"MMM dd HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HHmmss.SSS", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd'T'HH:mm:ss", "yyyy/MM/dd", "MM-dd-yy HH:mm:ss a", "MM-dd-yy HH:mm:ss",
		"MM-dd-yy HH:mm", "MM-dd-yy", "MM-dd-yyyy hh:mm:ss a", "MM-dd-yyyy HH:mm:ss a", "MM-dd-yyyy HH:mm:ss", "MM-dd-yyyy HH:mm", "MM-dd-yyyy", "d-MMM-yy", "HH:mm:ss", "EEE dd MMM yyyy HH:mm:ss", "EEE, dd MMM yy HH:mm:ss", "EEE, MMM dd yy HH:mm:ss",
		"dd.MM.yyyy" };

	/**
	 * parse the incoming date/time value. when no patterns are specified, the
	 * formatter cached for the value's length is tried first; then the specified
	 * patterns, then the default patterns. a default pattern that parses the
	 * value is cached for its length.
	 */
	public static LocalDateTime parse(String dvalue, String[] patterns, Locale locale) throws Exception
	{
		LocalDateTime rs = null;
		if (StringUtils.isEmpty(dvalue))
		{
			throw new DateException("The date value is null or empty");
		}
		int vlen = dvalue.length();

		/* cached formatter for this length */
		HashMap cache = getParserCache();
		// The formatter is picked by length only. A formatter that parsed one value is tried first
		// for any other value of the same length when the caller gives no patterns.
		DateTimeFormatter formatter = (DateTimeFormatter) cache.get(vlen);
		if (formatter != null && (patterns == null || patterns.length == 0))
		{
			// A cached formatter for another locale is switched to this one and re-cached.
			if (!StringUtils.equalsIgnoreCase(formatter.getLocale().toString(), locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(vlen, formatter);
			}
			try
			{
				rs = toDateTime(dvalue, formatter);
			}
			catch (Exception ex)
			{
			}
			if (rs != null)
			{
				return rs;
			}
		}

		/* custom patterns */
		if (patterns != null && patterns.length > 0)
		{
			for (int i = 0; i < patterns.length; i++)
			{
				String pattern = patterns[i];
				/* skip known date functions */
				if (pattern.equals("UNIX"))
					continue;
				else if (pattern.equals("UNIXMILIS"))
					continue;
				else if (pattern.equals("UNIX_17"))
					continue;
				else if (pattern.equals("TICKS"))
					continue;
				else if (pattern.equals("FILETICKS"))
					continue;
				try
				{
					formatter = DateTimeFormatter.ofPattern(pattern, locale);
					rs = toDateTime(dvalue, formatter);
				}
				catch (Exception ex)
				{
				}
				if (rs != null)
				{
					return rs;
				}
			}
		}

		/* default patterns */
		for (int i = 0; i < DATE_PATTERNS.length; i++)
		{
			try
			{
				formatter = DateTimeFormatter.ofPattern(DATE_PATTERNS[i], locale);
				rs = toDateTime(dvalue, formatter);
			}
			catch (Exception ex)
			{
			}
			if (rs != null)
			{
				if (formatter != null)
				{
					cache.put(vlen, formatter);
				}
				return rs;
			}
		}

		/* no matching pattern */
		throw new DateException(StringUtils.format("Error parsing LocalDateTime value [{0}].", false, dvalue));
	}

	/**
	 * return a formatted date string using the specified date and format with
	 * Locale.US.
	 */
	public static String format(LocalDateTime val, String format)
	{
		return format(val, format, Locale.US);
	}

	/**
	 * return a formatted date string using the specified date and format. this
	 * method first converts the SQL format to a java format, then using the java
	 * format, returns the formated date string. all format conversions and
	 * Formatters are cached.
	 */
	public static String format(LocalDateTime val, String format, Locale locale)
	{
		DateTimeFormatter formatter = null;
		HashMap cache = getFormatterCache();
		// Example: "yyyy-MM-dd'T'HH:mm:ss.fff" becomes "yyyy-MM-dd'T'HH:mm:ss.SSS".
		String jpattern = toJavaPattern(format);
		if (cache.containsKey(jpattern))
		{
			formatter = (DateTimeFormatter) cache.get(jpattern);
			if (!StringUtils.equalsIgnoreCase(formatter.getLocale().toString(), locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(jpattern, formatter);
			}
		}
		else
		{
			formatter = DateTimeFormatter.ofPattern(jpattern, locale);
			cache.put(jpattern, formatter);
		}
		return val.format(formatter);
	}

	/**
	 * A value a pattern reads: a date and time, or a date (at midnight).
	 */
	private static LocalDateTime toDateTime(String value, DateTimeFormatter formatter)
	{
		java.time.temporal.TemporalAccessor t = formatter.parseBest(value, LocalDateTime::from, java.time.LocalDate::from);
		LocalDateTime result = t instanceof LocalDateTime ? (LocalDateTime) t : ((java.time.LocalDate) t).atStartOfDay();
		// The resolver moves a day past the month's end (2021-02-29) to the last day: no date then.
		java.time.temporal.TemporalAccessor read = formatter.parseUnresolved(value, new java.text.ParsePosition(0));
		if (read.isSupported(java.time.temporal.ChronoField.DAY_OF_MONTH) && read.getLong(java.time.temporal.ChronoField.DAY_OF_MONTH) != result.getDayOfMonth())
		{
			throw new java.time.DateTimeException("Invalid date: " + value);
		}
		return result;
	}

	private static HashMap getParserCache()
	{
		if (localParserCache.get() == null)
		{
			localParserCache.set(new HashMap());
		}
		return localParserCache.get();
	}

	private static HashMap getFormatterCache()
	{
		if (localFormatterCache.get() == null)
		{
			localFormatterCache.set(new HashMap());
		}
		return localFormatterCache.get();
	}

	/**
	 * convert an SQL date pattern to a java pattern. text in single quotes is
	 * copied unchanged.
	 */
	private static String toJavaPattern(String pattern)
	{
		// An empty or null pattern is returned as given and is not cached.
		if (StringUtils.isEmpty(pattern))
		{
			return pattern;
		}
		synchronized (patternCache)
		{
			if (patternCache.containsKey(pattern))
			{
				return (String) patternCache.get(pattern);
			}
		}

		StringBuilder buffer = new StringBuilder();
		int idx = 0;

		int len = pattern.length();
		while (idx < len)
		{
			int start = pattern.indexOf('\'', idx);
			if (start == -1)
			{
				buffer.append(replaceSqlTokens(pattern.substring(idx)));
				break;
			}

			if (start > idx)
			{
				buffer.append(replaceSqlTokens(pattern.substring(idx, start)));
			}

			int end = pattern.indexOf('\'', start + 1);
			// An unterminated quote leaves the rest, quote included, to token replacement.
			if (end == -1)
			{
				buffer.append(replaceSqlTokens(pattern.substring(start)));
				break;
			}

			// Quoted text is copied with its quotes.
			buffer.append(pattern.substring(start, end + 1));
			idx = end + 1;
		}

		String str = buffer.toString();
		synchronized (patternCache)
		{
			patternCache.put(pattern, str);
		}
		return str;
	}

	/* map SQL pattern letters to their java equivalents */
	private static String replaceSqlTokens(String value)
	{
		// The order matters. "Z" becomes "ZZZ" before "z" becomes "Z", so a lower-case z never
		// ends up as "ZZZ". "dddd" is replaced before "ddd", so it becomes "EEEE" and not "EEEd".
		return value.replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE").replaceAll("t+", "a").replaceAll("g", "G");
	}
}
