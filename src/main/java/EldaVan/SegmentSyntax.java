/*
 * Turns one segment's text into an EdiSegment in a single parse call. It strips an unreleased
 * trailing terminator, splits elements at separators that no release character comes before and
 * records where each element starts. Each element's repetitions are split before it goes to
 * addElement. Release characters stay in the values here; unescape removes them later. The
 * delimiters and the definition must be set before parse, and getResult returns the last segment
 * parsed.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text of one segment into its tag and elements with the delimiters given: elements
 * at the element separator, repetitions at the repetition separator; a release character keeps
 * the next character as data. A trailing segment terminator that is not released is dropped.
 */
class SegmentSyntax {
  /**
   * A default set stands in until setDelimiters is called.
   */
  private DelimiterSet delimiters = new DelimiterSet();
  private SegmentDef definition;
  private EdiSegment result;
  /**
   * False by default, so empty trailing elements are kept.
   */
  private boolean trimTrailing;

  public void clear() {
    definition = null;
    result = null;
  }

  public void start() {
    clear();
  }

  public void setDelimiters(DelimiterSet delimiters) {
    this.delimiters = delimiters;
  }

  public void setDefinition(SegmentDef definition) {
    this.definition = definition;
  }

  /**
   * Drops empty elements at the end of the segment (a trailing element separator).
   */
  void setTrimTrailing(boolean value) {
    trimTrailing = value;
  }

  public void parse(SegmentLocation input, String text) {
    // "ST+850'" becomes "ST+850", while "N1+A?'" keeps its quote as released data.
    if (text.length() > 0 && text.charAt(text.length() - 1) == delimiters.getSegmentTerminator()
        && !released(text.substring(0, text.length() - 1), delimiters.getReleaseCharacter()))
      text = text.substring(0, text.length() - 1);
    List<String> parts = new ArrayList<String>();
    List<Integer> starts = new ArrayList<Integer>();
    StringBuilder part = new StringBuilder();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A release character and the character after it are both kept in the part, so a released
      // separator does not split. A release character at the very end is kept as plain data.
      if (delimiters.getReleaseCharacter() != 0 && c == delimiters.getReleaseCharacter() && i + 1 < text.length()) {
        part.append(c).append(text.charAt(++i));
      } else if (c == delimiters.getElementSeparator()) {
        // For "ST+850+0001" the parts are ST, 850 and 0001, starting at 0, 3 and 7 in the stripped
        // text.
        parts.add(part.toString());
        starts.add(start);
        part.setLength(0);
        start = i + 1;
      } else {
        part.append(c);
      }
    }
    // The last part is always added, so even empty text gives one part, an empty tag.
    parts.add(part.toString());
    starts.add(start);
    // The tag is always kept. With trimming, "N1+A++" keeps only N1 and A.
    while (trimTrailing && parts.size() > 1 && parts.get(parts.size() - 1).length() == 0) {
      parts.remove(parts.size() - 1);
      starts.remove(starts.size() - 1);
    }
    result = new EdiSegment();
    // The data is the text after the terminator is stripped but before trimming, so it may still
    // end in separators.
    result.setData(text);
    result.setTag(parts.get(0));
    result.setDefinition(definition);
    // offsets[i-1] belongs to element i; the tag has no entry.
    int[] offsets = new int[parts.size() - 1];
    for (int i = 1; i < parts.size(); i++) {
      String value = parts.get(i);
      // The repetitions keep their release characters until the components are split.
      String[] repetitions = split(value, delimiters.getRepetitionSeparator(), delimiters.getReleaseCharacter());
      result.addElement(value, repetitions, delimiters.getComponentSeparator(), delimiters.getSubElementSeparator(), delimiters.getReleaseCharacter());
      offsets[i - 1] = starts.get(i);
    }
    // Without a location, position, line and segment number are all 0, but the offsets are still
    // kept.
    if (input != null)
      result.setLocation(input.position, input.lineNumber, input.segmentNumber, offsets);
    else
      result.setLocation(0, 0, 0, offsets);
  }

  public void finish() {
  }

  public EdiSegment getResult() {
    return result;
  }

  /**
   * Whether the character that follows text is released: text ends with an odd number of release
   * characters ("A?" releases it, "A??" is a released '?' and does not).
   */
  static boolean released(CharSequence text, char release) {
    int n = 0;
    while (release != 0 && n < text.length() && text.charAt(text.length() - 1 - n) == release)
      n++;
    return n % 2 == 1;
  }

  /**
   * Splits at each separator that no release character comes before; the parts keep their release
   * characters.
   */
  static String[] split(String value, char separator, char release) {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i < value.length(); i++) {
      // Skips the character after a release, so a released separator never splits. A release at
      // the end simply moves past the last index.
      if (release != 0 && value.charAt(i) == release) {
        i++;
      } else if (separator != 0 && value.charAt(i) == separator) {
        // With '^' as separator and '?' as release, "A^B?^C" gives ["A","B?^C"]. A separator of 0
        // never splits, so the whole value is one part.
        parts.add(value.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(value.substring(start));
    return parts.toArray(new String[0]);
  }

  /**
   * Removes the release characters, so "A?+B" gives "A+B".
   */
  static String unescape(String value, char release) {
    // Returns the same string when there is nothing to remove.
    if (release == 0 || value.indexOf(release) < 0)
      return value;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A release character at the very end has nothing after it and is kept as it is.
      if (c == release && i + 1 < value.length())
        c = value.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }
}
