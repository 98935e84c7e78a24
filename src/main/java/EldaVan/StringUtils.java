/*
 * Collects static helpers for strings and files: null-safe checks and comparisons, parsing with
 * defaults, placeholder formatting, splitting, JSON and HTML escaping, URL and Base64 encoding,
 * and path and file operations. Several delegate to StringUtil for contains, startsWith, split and
 * path normalization. The parsers differ on bad input: parseInt wraps the failure in a
 * ConfigException, parseDouble lets NumberFormatException through, and toInt and toLong return the
 * default.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers shared by the driver, the engine and the library parts.
 */
public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s)
	{
		return isEmpty(s);
	}

	/**
	 * Replaces the {n} placeholders of pattern with the text of args[n]. A placeholder without an
	 * argument stays in the text when keepMissing is true and is dropped otherwise.
	 */
	public static String format(String pattern, boolean keepMissing, Object... args)
	{
		if (pattern == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(pattern.length());
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			// close is -1 for any character other than '{', so only a brace can start a
			// placeholder.
			int close = c == '{' ? pattern.indexOf('}', i) : -1;
			// The text between the braces must be one or more digits; "{}" and "{x}" are copied as
			// ordinary text.
			if (close > i + 1 && pattern.substring(i + 1, close).matches("\\d+"))
			{
				int index = Integer.parseInt(pattern.substring(i + 1, close));
				// For "{0}-{2}" with args "a" and "b", {0} gives "a" and {2} has no argument, so
				// the result is "a-{2}" with keepMissing and "a-" without it.
				if (args != null && index < args.length)
				{
					sb.append(String.valueOf(args[index]));
				}
				else if (keepMissing)
				{
					sb.append(pattern, i, close + 1);
				}
				i = close + 1;
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Parses an integer; an empty string gives the default, any other text that is not a number
	 * fails.
	 */
	public static int parseInt(String s, int defaultValue) throws ConfigException
	{
		if (isEmpty(s))
		{
			return defaultValue;
		}
		try
		{
			// Surrounding spaces are allowed, so " 42 " gives 42; text of spaces only passes the
			// empty check, trims to "" and fails.
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ConfigException("parseInt", "The value '" + s + "' is not an integer.");
		}
	}

	/**
	 * Parses an integer, giving the default for an empty or unparsable string.
	 */
	public static int toInt(String s, int defaultValue)
	{
		try
		{
			return parseInt(s, defaultValue);
		}
		catch (ConfigException e)
		{
			// Unparsable text such as "x" gives the default here instead of the exception.
			return defaultValue;
		}
	}

	/**
	 * Writes an error code in hex, as its range and number show in it.
	 */
	public static String formatCode(int code, boolean lowerCase)
	{
		// %08x on an int prints its two's-complement bits, so 255 gives 0x000000ff and -1 gives
		// 0xffffffff.
		return String.format(lowerCase ? "0x%08x" : "0x%08X", code);
	}

	/**
	 * Encodes a text as Base64 of its UTF-8 bytes.
	 */
	public static String encode(String value) throws DateException
	{
		if (value == null)
		{
			throw new DateException("The value to encode is null.");
		}
		return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the message of an exception, or its class name when it has none.
	 */
	public static String exceptionMessage(Throwable ex)
	{
		String message = ex.getMessage();
		// An exception with a null or empty message, such as a bare NullPointerException, gives
		// "java.lang.NullPointerException".
		return isEmpty(message) ? ex.getClass().getName() : message;
	}

	/**
	 * Splits a string at a separator. Empty parts are kept unless removeEmpty is true.
	 */
	public static String[] split(String s, boolean removeEmpty, char separator)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// i runs one past the end so the last part is emitted: "a,,b" gives "a", "" and "b", "a,"
		// ends with "", and "" gives one empty part unless removeEmpty is true.
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == separator)
			{
				String part = s.substring(start, i);
				if (!removeEmpty || part.length() > 0)
				{
					parts.add(part);
				}
				start = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * Parses a decimal number; null or empty text gives the default, other text that is not a
	 * number fails.
	 */
	public static double parseDouble(String s, double defaultValue)
	{
		// Text of spaces only passes the empty check and then fails when the trimmed "" is parsed.
		return isEmpty(s) ? defaultValue : Double.parseDouble(s.trim());
	}

	/**
	 * The line separator of the system.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	public static String fromBoolean(boolean value)
	{
		return value ? "true" : "false";
	}

	public static String fromInt(int value)
	{
		return Integer.toString(value);
	}

	public static String fromLong(long value)
	{
		return Long.toString(value);
	}

	/**
	 * The stack trace of an exception as text.
	 */
	public static String stackTraceOf(Throwable ex)
	{
		java.io.StringWriter text = new java.io.StringWriter();
		ex.printStackTrace(new java.io.PrintWriter(text));
		return text.toString();
	}

	/**
	 * The value, or the default when the value is null or empty.
	 */
	public static String orDefault(String value, String defaultValue)
	{
		return isEmpty(value) ? defaultValue : value;
	}

	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * True when the text holds the other, optionally ignoring case; false when either is null.
	 */
	public static boolean contains(String s, String x, boolean ignoreCase)
	{
		return StringUtil.contains(s, x, ignoreCase);
	}

	/**
	 * True when the list holds the value, optionally ignoring case.
	 */
	public static boolean contains(String[] list, String value, boolean ignoreCase)
	{
		// A null list gives false, and a null entry matches a null value in either mode.
		for (int i = 0; list != null && i < list.length; i++)
		{
			if (ignoreCase ? equalsIgnoreCase(list[i], value) : (list[i] == null ? value == null : list[i].equals(value)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a string at a separator, keeping empty parts; null or empty text gives no parts.
	 */
	public static String[] split(String s, String separator)
	{
		// Unlike the char overload, empty text gives no parts at all rather than one empty part.
		return isEmpty(s) ? new String[0] : StringUtil.split(s, separator);
	}

	/**
	 * Reads "true" or "false" ignoring case and spaces; anything else, null included, gives the
	 * default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue)
	{
		String value = s == null ? "" : s.trim();
		// " TRUE " gives true and "yes" gives the default.
		return "true".equalsIgnoreCase(value) ? true : "false".equalsIgnoreCase(value) ? false : defaultValue;
	}

	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase)
	{
		return StringUtil.startsWith(s, prefix, ignoreCase);
	}

	public static String toLowerCase(String s)
	{
		return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Encodes a query-string value as UTF-8, with %20 for a space.
	 */
	public static String urlEncode(String s)
	{
		try
		{
			// URLEncoder writes a space as '+' and a literal plus as %2B, so replacing '+'
			// afterwards changes only spaces: "a b+c" becomes "a%20b%2Bc".
			return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new WrappedApiException(e);
		}
	}

	/**
	 * The keys of a table as strings, in a list of their own.
	 */
	public static List<String> keys(java.util.Map<?, ?> map)
	{
		List<String> keys = new ArrayList<String>();
		for (Object key : map.keySet())
		{
			// String.valueOf turns a null key into "null".
			keys.add(String.valueOf(key));
		}
		return keys;
	}

	/**
	 * Appends a value to JSON text: quoted and escaped, or as it is (a number or word) when quote
	 * is false.
	 */
	public static void appendJsonValue(String value, boolean quote, StringBuilder sb)
	{
		if (!quote)
		{
			sb.append(value);
			return;
		}
		sb.append('"');
		for (char c : value.toCharArray())
		{
			// Only the quote, the backslash and control characters below 0x20 are escaped;
			// everything else, non-ASCII included, is copied.
			if (c == '"' || c == '\\')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				// A control character is written as a six-character escape with four hex digits,
				// so a newline becomes backslash, u, 000a.
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Returns the bytes as lowercase hexadecimal digits, two per byte.
	 */
	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			// Shifting sign-extends the byte, so each & 0xf mask keeps one hex digit: byte -1
			// gives "ff" and 10 gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String toBase64(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes bytes in the named charset.
	 */
	public static String newString(byte[] data, String charset)
	{
		return new String(data, java.nio.charset.Charset.forName(charset));
	}

	/**
	 * The absolute path with "." and ".." parts resolved; fails for a path the file system cannot take.
	 */
	public static String resolvePath(String path) throws ConfigException
	{
		try
		{
			// StringUtil.normalize makes the path absolute and resolves "." and ".." parts; only
			// an InvalidPathException is turned into a ConfigException.
			return StringUtil.normalize(path);
		}
		catch (java.nio.file.InvalidPathException e)
		{
			throw new ConfigException("resolvePath", e.getMessage());
		}
	}

	/**
	 * Replaces the escapes of a JSON string (a backslash before n, t, a quote, u and four hex
	 * digits, ...) with the characters they stand for.
	 */
	public static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash as the last character has nothing to escape and is copied as it is.
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				int at = "bfnrt".indexOf(c);
				// A u needs four more characters after it: with them, the four hex digits give the
				// character (0041 gives A) and i skips past them; with fewer, the u is copied as a
				// plain letter.
				if (c == 'u' && i + 4 < s.length())
				{
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if (at >= 0)
				{
					// Other escaped characters, such as a quote, a backslash or a slash, fall
					// through and are appended as themselves.
					c = "\b\f\n\r\t".charAt(at);
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The text with &, <, > and " written as HTML entities; null gives "".
	 */
	public static String escapeHtml(String s)
	{
		// The ampersand is replaced first, so entities added afterwards are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;".
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Puts the escape character before each of the characters and before itself.
	 */
	public static String escapeChars(String s, char[] chars, char escape)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			// With chars ';' and escape '!', "a;b!" becomes "a!;b!!".
			sb.append(c == escape || new String(chars).indexOf(c) >= 0 ? String.valueOf(escape) : "").append(c);
		}
		return sb.toString();
	}

	/**
	 * Drops the escape character escapeChars put before a character.
	 */
	public static String unescapeChars(String s, char[] chars, char escape)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			// 0 stands for no next character, so an escape at the very end is kept.
			char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
			// Only an escape before itself or a listed character is dropped: with chars ';' and
			// escape '!', "a!;b!!" gives "a;b!", while "!x" stays as it is.
			if (s.charAt(i) == escape && (next == escape || next != 0 && new String(chars).indexOf(next) >= 0))
			{
				i++;
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * A resource of the driver's class path (name from the root, as "/resources/x.png"), or null.
	 */
	public static java.net.URL getResource(String name)
	{
		return StringUtils.class.getResource(name);
	}

	/**
	 * The directory of the jar the driver was loaded from (or its class directory); the working
	 * directory when that cannot be told.
	 */
	public static String getJarDirectory()
	{
		try
		{
			// Any failure here, such as a missing code source or a location that is not a valid
			// URI, falls back to the working directory below.
			java.io.File source = new java.io.File(StringUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// When classes load from a directory, that directory is returned; for a jar file, the
			// directory holding it.
			return source.isDirectory() ? source.getPath() : source.getParent();
		}
		catch (Exception e)
		{
			return System.getProperty("user.dir");
		}
	}

	/**
	 * The directory of the container of a class resource path: for "file:/d/x.jar!/p/C.class" the
	 * jar's directory "/d", for "/d/classes/p/C.class" the class file's directory.
	 */
	public static String getContainerPath(String path)
	{
		int jar = path.indexOf("!/");
		// Only a jar path is cut: "file:" (5 characters) is skipped when present, and everything
		// from "!/" on is dropped.
		String file = jar < 0 ? path : path.substring(path.startsWith("file:") ? 5 : 0, jar);
		try
		{
			// Decoding turns escapes such as %20 in the location back into the characters they
			// stand for.
			file = java.net.URLDecoder.decode(file, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
		}
		return new java.io.File(file).getParent();
	}

	/**
	 * True when a file or directory of that path exists.
	 */
	public static boolean exists(String path)
	{
		return new java.io.File(path).exists();
	}

	/**
	 * Creates the directory with the directories above it that are missing.
	 */
	public static void createDirectory(String path) throws java.io.IOException
	{
		// Directories that already exist are accepted without error.
		java.nio.file.Files.createDirectories(java.nio.file.Paths.get(path));
	}

	public static void copyFile(String source, String target, boolean overwrite) throws java.io.IOException
	{
		// Without overwrite, Files.copy throws FileAlreadyExistsException when the target exists.
		if (overwrite)
		{
			java.nio.file.Files.copy(java.nio.file.Paths.get(source), java.nio.file.Paths.get(target), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		else
		{
			java.nio.file.Files.copy(java.nio.file.Paths.get(source), java.nio.file.Paths.get(target));
		}
	}

	public static void deleteFile(String path) throws java.io.IOException
	{
		// A missing file makes Files.delete throw NoSuchFileException.
		java.nio.file.Files.delete(java.nio.file.Paths.get(path));
	}

	/**
	 * Whether two strings are equal, case included; two nulls are.
	 */
	public static boolean isEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The value that marks the last row of a full page: more rows follow.
	 */
	public static String pageMarker()
	{
		return "next";
	}

	/**
	 * The name a text function is known by: its class name without "Function", upper case.
	 */
	public static String nameOf(Object function)
	{
		// The $ anchors the match, so only a trailing "Function" is removed: UpperFunction gives
		// "UPPER".
		return function.getClass().getSimpleName().replaceFirst("Function$", "").toUpperCase(java.util.Locale.ROOT);
	}

	/**
	 * Removes trailing white space; null stays null.
	 */
	public static String rtrim(String s)
	{
		// Spaces, tabs and line breaks at the end all go, so "a b " followed by a newline gives "a
		// b".
		return s == null ? null : s.replaceFirst("\\s+$", "");
	}

	/**
	 * A function's value with its script references resolved to the given depth. Values reach the
	 * functions evaluated by the SQL engine, which has no script references, so it is the value.
	 */
	public static String resolve(String value, int depth)
	{
		return value;
	}

	/**
	 * Parses a whole number, giving the default for an empty or unparsable string.
	 */
	public static long toLong(String s, long defaultValue)
	{
		try
		{
			// " 12 " gives 12; "1.5" or a number outside the long range gives the default.
			return isEmpty(s) ? defaultValue : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean startsWith(String s, String prefix)
	{
		return startsWith(s, prefix, false);
	}

	/**
	 * True when the text ends with the suffix, optionally ignoring case; false when either is
	 * null.
	 */
	public static boolean endsWith(String s, String suffix, boolean ignoreCase)
	{
		// The length check keeps the start offset, s.length() minus suffix.length(), from going
		// negative.
		return s != null && suffix != null && s.length() >= suffix.length()
			&& s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * Splits a string at any of the separators. Empty parts are kept unless removeEmpty is true.
	 */
	public static String[] splitAny(String s, boolean removeEmpty, char[] separators)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			// With separators ',' and ' ' and removeEmpty true, "a, b" gives "a" and "b"; without
			// removeEmpty an empty part sits between the two separators.
			if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0)
			{
				if (!removeEmpty || i > start)
				{
					parts.add(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * The value, or null when it is null or empty.
	 */
	public static String emptyToNull(String value)
	{
		return isEmpty(value) ? null : value;
	}

	/**
	 * Whether the comma-separated options hold the flag (ignoring case).
	 */
	public static boolean hasFlag(String flag, String options)
	{
		// Only spaces are removed before splitting, and the match ignores case, so hasFlag("b",
		// "a, B ,c") is true.
		return options != null && contains(split(options.replace(" ", ""), true, ','), flag, true);
	}

	/**
	 * Parses a column name "namespace:name" (the namespace is optional); null for an empty name.
	 */
	public static QualifiedColumnName parseColumn(String column)
	{
		// -2 marks a null or empty name, distinct from the -1 indexOf gives for a name without a
		// colon.
		int colon = isEmpty(column) ? -2 : column.indexOf(':');
		// "ns:id" gives namespace "ns" and name "id"; "id" gives a null namespace and the whole
		// name, since colon + 1 is 0; ":id" gives an empty namespace.
		return colon == -2 ? null : new QualifiedColumnName(colon < 0 ? null : column.substring(0, colon), column.substring(colon + 1));
	}
}
