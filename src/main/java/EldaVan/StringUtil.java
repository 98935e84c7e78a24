/*
 * Gathers static helpers for text comparison, splitting, hashing and ids, file and path queries,
 * and two column checks. Comparisons that ignore case lower-case with Locale.ROOT so results do
 * not depend on the default locale. Path helpers work through java.io.File and java.nio.
 */
package EldaVan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static string and file path helpers.
 */
public class StringUtil {

	// True when the text is null or has no characters.
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// Replaces every occurrence of a literal text.
	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}

	// True when the text contains the other, optionally ignoring case.
	public static boolean contains(String s, String x, boolean ignoreCase) {
		// A null on either side gives false instead of throwing.
		if (s == null || x == null) return false;
		if (!ignoreCase) return s.contains(x);
		// Locale.ROOT keeps lowering independent of the default locale, whose rules can differ, as
		// Turkish ones do for I.
		return s.toLowerCase(Locale.ROOT).contains(x.toLowerCase(Locale.ROOT));
	}

	// True when the text starts with the prefix, optionally ignoring case.
	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		if (s == null || prefix == null) return false;
		// regionMatches returns false when the prefix is longer than the text, so no length check
		// is needed.
		return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	// Equal texts ignoring case, as paths and Git config names are compared.
	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String trim(String s) {
		return s.trim();
	}

	// Splits at a separator, keeping empty parts.
	public static String[] split(String s, String separator) {
		return split(s, false, separator);
	}

	// Splits at a separator; empty parts are dropped when removeEmpty is true.
	public static String[] split(String s, boolean removeEmpty, String separator) {
		ArrayList<String> parts = new ArrayList<>();
		int start = 0;
		// For "a,,b" and "," this yields "a", "" and "b"; empty parts are kept only when
		// removeEmpty is false, and text without the separator yields itself.
		while (true) {
			int end = s.indexOf(separator, start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			if (!removeEmpty || part.length() > 0) parts.add(part);
			if (end < 0) break;
			start = end + separator.length();
		}
		return parts.toArray(new String[0]);
	}

	// The case-folded form of a text, of the same length, for searches that ignore case.
	public static String canonicalize(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	public static boolean isFile(String path) {
		return new File(path).isFile();
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public static long fileSize(String path) {
		return new File(path).length();
	}

	// Reads a whole file as text in the named charset.
	public static String readFile(String path, String charset) throws XPathException {
		try {
			// The whole file is read into memory; an unknown charset name throws from
			// Charset.forName rather than being wrapped.
			return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
		} catch (IOException e) {
			throw ErrorFactory.create(new ErrorRecord.Builder().setMessage("Could not read the file " + path + ": " + e.getMessage()).build());
		}
	}

	// The absolute path of the directory holding the path, or null at the file system root.
	public static String parent(String path) {
		// The path is made absolute first, so a bare name such as "x.txt" gives the working
		// directory instead of null.
		return new File(path).getAbsoluteFile().getParent();
	}

	// Joins a directory and a name into one path.
	public static String join(String dir, String name) {
		return new File(dir, name).getPath();
	}

	public static boolean isAbsolute(String path) {
		return new File(path).isAbsolute();
	}

	// The absolute path with "." and ".." parts resolved.
	public static String normalize(String path) {
		// For "/x/./y/../z" this gives "/x/z"; relative paths are resolved against the working
		// directory.
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}

	// The MD5 digest of a text as 32 lowercase hex digits.
	public static String digest(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")))) {
				// %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and the
				// 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this branch only guards the
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	// A random identifier of 32 lowercase hex digits.
	public static String randomId() {
		// A UUID's text has 36 characters including four hyphens; removing them leaves 32.
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	// A system property, or the default when it is not set.
	public static String getSystemProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	// Equal texts, both null counting as equal.
	public static boolean equalsNullSafe(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// True for a table of the catalog, not a subquery, table function, join or temporary table.
	public static boolean isPlain(ColumnRef table) {
		return table.isTable() && !table.isTemporary();
	}

	// True for a pseudo column: an input of the data source that it does not return.
	public static boolean isHiddenColumn(ColumnMeta column) {
		// A missing property gives false, since "true".equalsIgnoreCase(null) is false.
		return "true".equalsIgnoreCase(column.getProperty("ispseudocolumn"));
	}

	// Equal texts ignoring case; two nulls are equal.
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
