package EldaVan;

/**
 * The HL7 dialect (input type 5): FHS/BHS/MSH headers with BTS/FTS trailers (the file and batch
 * envelopes are optional), fields separated by '|', components by '^', sub-components by '&',
 * repetitions by '~', escape '\', segments ended by a carriage return. A header's first field
 * gives the encoding characters. A message has no trailer: the next MSH, BTS or FTS ends it.
 * Field n of a header is element n - 2 (the field separator itself is field 1).
 */
class Hl7Dialect extends X12Dialect {
   public Hl7Dialect() {
      this.keywords = new String[]{"FHS", "BHS", "MSH", "", "BTS", "FTS"};
   }

   @Override
   public int getDialectId() {
      return 5;
   }

   @Override
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('|');
      delimiters.setSegmentTerminator('\r');
      delimiters.setComponentSeparator('^');
      delimiters.setSubElementSeparator('&');
      delimiters.setRepetitionSeparator('~');
      delimiters.setReleaseCharacter('\\');
   }

   /**
    * The file header is split without the encoding characters of its first field, which then
    * give the component, repetition, escape and sub-component separators.
    */
   @Override
   public EdiSegment parseInterchangeHeader(SegmentLocation input, String text) throws ApiException {
      DelimiterSet d = getDelimiters();
      int end = text.length() > 4 ? text.indexOf(text.charAt(3), 4) : -1;
      String encoding = text.length() > 4 ? text.substring(4, end < 0 ? text.length() - 1 : end) + "\u0000\u0000\u0000\u0000" : "^~\\&";
      d.setComponentSeparator('\u0000');
      d.setRepetitionSeparator('\u0000');
      d.setReleaseCharacter('\u0000');
      d.setSubElementSeparator('\u0000');
      EdiSegment segment = super.parseInterchangeHeader(input, text);
      d.setComponentSeparator(encoding.charAt(0));
      d.setRepetitionSeparator(encoding.charAt(1));
      d.setReleaseCharacter(encoding.charAt(2));
      d.setSubElementSeparator(encoding.charAt(3));
      return segment;
   }

   @Override
   public void checkInterchangeHeader(EdiSegment segment) {
   }

   /** FHS-11, the file control ID. */
   @Override
   public String getInterchangeControlNumber(EdiSegment segment) {
      return field(segment, 9);
   }

   /** BHS-11, the batch control ID. */
   @Override
   public String getGroupControlNumber(EdiSegment segment) {
      return field(segment, 9);
   }

   /** MSH-10, the message control ID. */
   @Override
   public String getTransactionControlNumber(EdiSegment segment) {
      return field(segment, 8);
   }

   /** The message type, first component of MSH-9. */
   @Override
   public String getTransactionSetId(EdiSegment segment) {
      return segment.getElementCount() > 7 ? segment.getElement(7).getComponentValue(0) : "";
   }

   /** MSH-12, the version. */
   @Override
   public String getTransactionVersion(EdiSegment header) {
      return field(header, 10);
   }

   /** The trailers carry counts, no control number. */
   @Override
   public String getTrailerControlNumber(EdiSegment segment) {
      return "";
   }

   /** BTS and FTS written carry the count only. */
   @Override
   public boolean writesTrailerControlNumber() {
      return false;
   }

   @Override
   public boolean writesTransactionTrailer() {
      return false;
   }

   /** Delimiters detected in XML input carry no sub-component separator: the one set stays. */
   @Override
   protected void setDelimiters(DelimiterSet delimiters) {
      char sub = getDelimiters().getSubElementSeparator();
      super.setDelimiters(delimiters);
      if (delimiters.getSubElementSeparator() == 0)
         getDelimiters().setSubElementSeparator(sub);
   }

   /**
    * The letters of the escape sequences of the field, component, sub-component and repetition
    * separators and the escape character.
    */
   private static final String SEQUENCES = "FSTRE";

   private static String separators(DelimiterSet d) {
      return new String(new char[]{d.getElementSeparator(), d.getComponentSeparator(), d.getSubElementSeparator(), d.getRepetitionSeparator(), d.getReleaseCharacter()});
   }

   /** The end of the escape sequence of another kind (such as \H\ or \X0D\) at index i, or -1. */
   private static int otherSequenceEnd(CharSequence text, int i, DelimiterSet d) {
      int end = i;
      while (++end < text.length() && separators(d).indexOf(text.charAt(end)) < 0) {
      }
      boolean other = end < text.length() && text.charAt(end) == d.getReleaseCharacter() && end > i + 1;
      return other && !(end == i + 2 && SEQUENCES.indexOf(text.charAt(i + 1)) >= 0) ? end : -1;
   }

   /**
    * The text of a segment, from index from on, in the form the segment syntax reads: each of
    * \F\, \S\, \T\, \R\ and \E\ becomes the character it stands for behind the escape
    * character, and another sequence its text with its escape characters released, so that it
    * reads as written.
    */
   static String releaseSequences(String text, int from, DelimiterSet d) {
      char e = d.getReleaseCharacter();
      StringBuilder sb = new StringBuilder(text.substring(0, from));
      for (int i = from; i < text.length(); i++) {
         char c = text.charAt(i);
         int end = c == e ? otherSequenceEnd(text, i, d) : -1;
         int k = c == e && i + 2 < text.length() && text.charAt(i + 2) == e ? SEQUENCES.indexOf(text.charAt(i + 1)) : -1;
         if (k >= 0) {
            sb.append(e).append(separators(d).charAt(k));
            i += 2;
         } else if (end > 0) {
            sb.append(e).append(e).append(text, i + 1, end).append(e).append(e);
            i = end;
         } else {
            sb.append(c == e ? "" + e + e : "" + c);
         }
      }
      return sb.toString();
   }

   /**
    * Writes a value with each separator or escape character as its escape sequence; another
    * sequence that the value holds is written as it is.
    */
   static void escape(String value, DelimiterSet d, StringBuilder sb) {
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         int end = c == d.getReleaseCharacter() ? otherSequenceEnd(value, i, d) : -1;
         int k = c == 0 ? -1 : separators(d).indexOf(c);
         if (end > 0) {
            sb.append(value, i, end + 1);
            i = end;
         } else if (k >= 0) {
            sb.append(d.getReleaseCharacter()).append(SEQUENCES.charAt(k)).append(d.getReleaseCharacter());
         } else {
            sb.append(c);
         }
      }
   }

   private static String field(EdiSegment segment, int index) {
      return segment.getElementCount() > index ? segment.getValue(index) : "";
   }
}
