/*
 * Supplies the behavior shared by EDI dialects. Tag getters read fixed slots of keywords, and the
 * is*Header and is*Trailer tests compare tokens against those getters. Subclasses supply the
 * abstract hooks for default delimiters, control numbers and segment definitions, and the three
 * trailer builders call those hooks to fill a target segment. A subclass can change what a trailer
 * contains by overriding a hook or writesTrailerControlNumber. The static helpers at the end pad a
 * value to its element's minimum length.
 */
package EldaVan;

/**
 * Base for EDI dialects. It holds the keyword table, delimiter options, version and namespace, and
 * gives default capability flags that subclasses may override. keywords needs at least six entries
 * before any tag getter or trailer builder runs.
 */
abstract class AbstractDialect extends DialectBase {

  /**
   * Slot order as read by the getters: 0 interchange header, 1 group header, 2 transaction header,
   * 3 transaction trailer, 4 group trailer, 5 interchange trailer.
   */
  protected String[] keywords;
  private boolean caseSensitive;
  /**
   * The field initializer runs before the constructor body, so applyDefaultDelimiters gets a live
   * object. This class never reassigns the field; reset, clearState and setDelimiters all refill
   * the same instance.
   */
  private DelimiterSet options = new DelimiterSet();
  private String version = "";
  private String namespace;

  /**
   * applyDefaultDelimiters is abstract and is called from this constructor, so a subclass override
   * runs before the subclass's own field initializers.
   */
  public AbstractDialect() {
    applyDefaultDelimiters(options);
    this.namespace = "http://www.vendor.example";
    this.caseSensitive = false;
  }

  /**
   * Puts back the constructor's defaults in place: delimiters refilled into the existing options
   * object, an empty version, the default namespace and case-insensitive matching. clearState does
   * the same steps.
   */
  public void reset() {
    applyDefaultDelimiters(options);
    version = "";
    this.namespace = "http://www.vendor.example";
    setCaseSensitive(false);
  }

  public abstract int getDialectId();

  public String[] getFields() {
    return keywords;
  }

  public String getVersion() {
    return version;
  }

  protected void setVersion(String s) {
    version = s;
  }

  public DelimiterSet getDelimiters() {
    return options;
  }

  /**
   * Values are copied into the existing options object rather than replacing it, so a reference
   * from getDelimiters stays current.
   */
  protected void setDelimiters(DelimiterSet delimiters) {
    this.options.copyFrom(delimiters);
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String value) {
    this.namespace = value;
  }

  public void setCaseSensitive(boolean value) {
    this.caseSensitive = value;
  }

  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }

  /**
   * Each test passes the tag from the matching getter to EdiUtil.matches, so a subclass that
   * overrides a getter also changes the test that uses it.
   */
  public boolean isInterchangeHeader(String token) {
    // If the token matches token 0, then return true, otherwise return false
    return EdiUtil.matches(getInterchangeHeaderTag(), token);
  }

  public boolean isGroupHeader(String token) {
    return EdiUtil.matches(getGroupHeaderTag(), token);
  }

  public boolean isTransactionHeader(String token) {
    return EdiUtil.matches(getTransactionHeaderTag(), token);
  }

  public boolean isTransactionTrailer(String token) {
    return EdiUtil.matches(getTransactionTrailerTag(), token);
  }

  public boolean isGroupTrailer(String token) {
    return EdiUtil.matches(getGroupTrailerTag(), token);
  }

  public boolean isInterchangeTrailer(String token) {
    return EdiUtil.matches(getInterchangeTrailerTag(), token);
  }

  public String getInterchangeHeaderTag() {
    return this.keywords[0];
  }

  public String getGroupHeaderTag() {
    return this.keywords[1];
  }

  public String getTransactionHeaderTag() {
    return this.keywords[2];
  }

  public String getTransactionTrailerTag() {
    return this.keywords[3];
  }

  public String getGroupTrailerTag() {
    return this.keywords[4];
  }

  public String getInterchangeTrailerTag() {
    return this.keywords[5];
  }

  public abstract void applyDefaultDelimiters(DelimiterSet options);

  public abstract String getTransactionSetId(EdiSegment segment);

  public abstract String getInterchangeControlNumber(EdiSegment segment);

  public abstract String getGroupControlNumber(EdiSegment segment);

  public abstract String getTransactionControlNumber(EdiSegment segment);

  public abstract void checkInterchangeHeader(EdiSegment segment);

  public abstract EdiSegment parseInterchangeHeader(SegmentLocation input, String text)
          throws ApiException;

  public abstract SegmentDef getSegmentDef(String tag);

  public abstract String getDriverName();

  public abstract void defineInterchangeHeader(EdiSegment segment);

  public abstract void writeKeyword(EdiSegment keywordText);

  public abstract void buildTransactionHeader(TransactionSetDef transaction, String controlNumber, EdiSegment segment);

  public abstract void checkControlNumber(EdiSegment segment);

  public void clearState() {
    applyDefaultDelimiters(options);
    version = "";
    this.namespace = "http://www.vendor.example";
    setCaseSensitive(false);
  }

  /**
   * Reads slot 1, where the trailer builders write the control number.
   */
  public String getTrailerControlNumber(EdiSegment segment) {
    return segment.getValue(1);
  }

  /**
   * These are default capability flags. Of these flags, only writesTrailerControlNumber is read in
   * this class, by the three trailer builders; returning false leaves slot 1 of each trailer
   * unset.
   */
  public boolean usesRepetitionSeparator() { return true; }
  public boolean supportsLimit() { return true; }
  public boolean supportsOffset() { return true; }
  public boolean supportsCast() { return true; }
  public boolean supportsCase() { return true; }
  public boolean isSimpleExpression(EdiSegment m) { return false; }
  public boolean writesTrailerControlNumber() { return true; }
  public int getMaxParams() { return -1; }
  public AbstractDialect getParent() { return null; }

  /**
   * The interchange trailer takes its type from keywords[5] and its text from
   * getInterchangeControlNumber. Slot 0 gets the group, and slot 1 gets the text only when
   * writesTrailerControlNumber is true.
   */
  public void buildInterchangeTrailer(EdiSegment segment, EdiSegment targetSegment, int segmentGroup) {
    targetSegment.setDefinition(getSegmentDef(keywords[5]));
    String formatSegment = getInterchangeControlNumber(segment);
    targetSegment.setValue(0, String.valueOf(segmentGroup));
    if (writesTrailerControlNumber())
      targetSegment.setValue(1, formatSegment);
  }

  /**
   * Works like buildInterchangeTrailer but uses the group trailer tag and group control number.
   * For example, segmentGroup 3 puts "3" in slot 0.
   */
  public void buildGroupTrailer(EdiSegment segment, EdiSegment targetSegment, int segmentGroup) {
    targetSegment.setDefinition(getSegmentDef(keywords[4]));
    String formatSegment = getGroupControlNumber(segment);
    targetSegment.setValue(0, String.valueOf(segmentGroup));
    if (writesTrailerControlNumber())
      targetSegment.setValue(1, formatSegment);
  }

  /**
   * Uses the definition that the transaction set holds for the trailer tag. If transaction is null
   * or has no such definition, the target gets only the tag and no definition. Either way, the
   * control number comes from this dialect's hook.
   */
  public void buildTransactionTrailer(TransactionSetDef transaction, EdiSegment segment, EdiSegment targetSegment, int segmentGroup) {
    boolean compareFound = false;
    if (transaction != null) {
      SegmentDef m = transaction.findDefinition(keywords[3]);
      if (m != null) {
        compareFound = true;
        targetSegment.setDefinition(m);
      }
    }
    if (!compareFound)
      targetSegment.setTag(keywords[3]);
    String formatSegment = getTransactionControlNumber(segment);
    targetSegment.setValue(0, String.valueOf(segmentGroup));
    if (writesTrailerControlNumber())
      targetSegment.setValue(1, formatSegment);
  }

  /**
   * The result is negative when s is already longer than the minimum. appendRepeated then adds
   * nothing, so an over-long value is written whole and never cut.
   */
  public static int paddingWidth(SimpleElementDef rule, String s) {
    return rule.getMinLength() - s.length();
  }

  /**
   * With no element definition, the value is only escaped. Type 1 is appended raw and right-padded
   * with spaces. Type 3 is escaped and then right-padded, with the width taken from the unescaped
   * length. Type 4 is left-padded with zeros. Any other type is appended raw. Example with minimum
   * 5: "12" as type 4 gives "00012".
   */
  public static void appendPadded(SimpleElementDef m, String segment, DelimiterSet opts , StringBuilder sb) {
    if (m == null) {
      opts.escape(segment, sb);
    } else {
      final String segmentText = segment;
      switch (m.getDataType()) {
        case 1: sb.append(segmentText); appendRepeated(paddingWidth(m, segment), ' ', sb); break;
        case 3: opts.escape(segmentText, sb); appendRepeated(paddingWidth(m, segment), ' ', sb); break;
        case 4: {
          // The sign is written first and does not count toward the minimum. With minimum 5, "-12"
          // gets 2 + 1 = 3 zeros, giving "-00012".
          if (segmentText.startsWith("-")) {
            sb.append('-');
            final String positiveValue = segmentText.substring(1);
            appendRepeated(paddingWidth(m, segment) + 1, '0', sb);
            sb.append(positiveValue);
          } else {
            appendRepeated(paddingWidth(m, segment), '0', sb);
            sb.append(segmentText);
          }
          break;
        }
        default: sb.append(segmentText);break;
      }
    }
  }

  /**
   * The post-decrement runs the loop exactly n times for positive n and not at all for zero or
   * negative n.
   */
  public static void appendRepeated(int n, char c, StringBuilder sb) {
    while(n --> 0) sb.append(c);
  }
}
