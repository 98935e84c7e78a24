/*
 * A plain holder that parse copies into the segment's location; all three counters start at 0.
 */
package EldaVan;

/**
 * Where in the input the text being parsed stands: its position among the segments of the
 * interchange, its line and its number within its transaction set.
 */
class SegmentLocation {
  int position;
  int lineNumber;
  int segmentNumber;
}
