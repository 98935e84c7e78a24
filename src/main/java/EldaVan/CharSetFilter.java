/*
 * Filters strings against a character set written as a small pattern: bracketed lists such as
 * [a-z0-9_] or [^ ] and an optional {min,max} count. The constructor turns the pattern into
 * include and exclude CharRange lists plus the count bounds. filterChars then walks the input and
 * keeps each character isAllowedChar accepts. It writes '_' for a rejected character when '_'
 * itself is allowed, and stops once maxCount characters are written.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

class CharSetFilter {

	/**
	 * Stays null until the pattern has a bracket without a caret; while it is null, every
	 * character that is not excluded is allowed.
	 */
	private List<CharRange> includeRanges;
	private List<CharRange> excludeRanges;
	/**
	 * -1 marks an unset bound; {3} sets both bounds to 3 and {2,5} sets 2 and 5.
	 */
	private int minCount = -1;
	private int maxCount = -1;

	public CharSetFilter(String m) throws Exception {

		for (int i = 0; i < m.length(); i++) {

			char ch = m.charAt(i);

			if ('[' == ch) { // char ranges

				i++;

				ch = m.charAt(i);
				boolean exclusive = false;
				// A caret right after '[' sends every range of that bracket to the exclude list.
				if (ch == '^') {
					exclusive = true;
					i++;
				}

				CharRange range = null;
				boolean wasdash = false;
				for (; i < m.length(); i++) {
					ch = m.charAt(i);
					if (ch == ']')
						break;
					if (ch == '-')
						wasdash = true;
					else {
						// A character after a dash closes the range opened by the character before
						// it, so a-z gives start a and end z; once a range is closed, a further
						// dash and character add nothing.
						if (wasdash) {
							if (range != null) {
								range.end = ch;
								range = null;
							}
						} else {
							range = addRange(exclusive);
							range.start = ch;
						}
						wasdash = false;
					}
				}

			} else if (ch == '{') {

				int i2 = m.indexOf('}', i + 1);
				if (i2 > i) {
					String ranges = m.substring(i + 1, i2);
					String[] tokens = StringUtils.split(ranges, false, ',');
					if (tokens.length == 1) {
						if (!StringUtils.isEmpty(tokens[0])) {
							minCount = StringUtils.toInt(tokens[0], -1);
							maxCount = minCount;
						}
					} else if (tokens.length == 2) {
						if (!StringUtils.isEmpty(tokens[0]))
							minCount = StringUtils.toInt(tokens[0], -1);
						if (!StringUtils.isEmpty(tokens[1]))
							maxCount = StringUtils.toInt(tokens[1], -1);
					}
				}
			}
		}

	}

	public String filterChars(String input) {

		StringBuilder sb = new StringBuilder();

		// ws holds the replacement for rejected characters, and 0 means they are dropped; with
		// [a-z_] the input "a b" becomes "a_b", with [a-z] it becomes "ab".
		int ws = 0;
		if (isAllowedChar('_'))
			ws = '_';

		int l = input.length();
		for (int i = 0; i < l; i++) {
			char ch = input.charAt(i);
			if (isAllowedChar(ch))
				sb.append(ch);
			else {
				if (ws != 0)
					sb.append((char) ws);
			}
			// The loop stops as soon as the output length reaches maxCount (-1: no maximum).
			if (maxCount >= 0 && sb.length() >= maxCount)
				break;
		}
		return sb.toString();
	}

	private boolean isAllowedChar(char ch) {

		boolean allowed;

		if (includeRanges != null)
			allowed = false;
		else
			allowed = true;
		// Exclusions are checked first, so a character in both lists is rejected.
		if (excludeRanges != null)
			for (CharRange r : excludeRanges) {
				if (r.matches(ch))
					return false;
			}
		if (includeRanges != null)
			for (CharRange r : includeRanges) {
				if (r.matches(ch))
					return true;
			}

		return allowed;
	}

	private CharRange addRange(boolean exclusive) {
		CharRange range = new CharRange();
		if (exclusive) {
			if (excludeRanges == null)
				excludeRanges = new ArrayList<CharRange>();
			excludeRanges.add(range);
		} else {
			if (includeRanges == null)
				includeRanges = new ArrayList<CharRange>();
			includeRanges.add(range);
		}
		return range;
	}

	class CharRange {

		public char start = 0;
		public char end = 0;

		public CharRange() {
		}

		public boolean matches(char ch) {
			// An end of 0 marks a single character rather than a span.
			if (end == 0)
				return (ch == start);
			else
				return (ch >= start && ch <= end);
		}
	}

}
