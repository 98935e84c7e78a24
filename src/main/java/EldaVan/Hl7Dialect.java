package EldaVan;

/**
 * The HL7 dialect (input type 5): FHS/BHS/MSH headers with BTS/FTS trailers, fields separated by
 * '|', components by '^', sub-components by '&', repetitions by '~', escape '\', segments ended
 * by a carriage return. A header's first field gives the encoding characters. A message has no
 * trailer: the next MSH, BTS or FTS ends it. Field n of a header is element n - 2 (the field
 * separator itself is field 1).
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
   public void setOptions(DelimiterSet delimiters) {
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
   public EdiSegment parseReference(InputStream2 input, String text) throws ApiException {
      DelimiterSet d = getOptions();
      int end = text.length() > 4 ? text.indexOf(text.charAt(3), 4) : -1;
      String encoding = text.length() > 4 ? text.substring(4, end < 0 ? text.length() - 1 : end) + "\u0000\u0000\u0000\u0000" : "^~\\&";
      d.setComponentSeparator('\u0000');
      d.setRepetitionSeparator('\u0000');
      d.setReleaseCharacter('\u0000');
      d.setSubElementSeparator('\u0000');
      EdiSegment segment = super.parseReference(input, text);
      d.setComponentSeparator(encoding.charAt(0));
      d.setRepetitionSeparator(encoding.charAt(1));
      d.setReleaseCharacter(encoding.charAt(2));
      d.setSubElementSeparator(encoding.charAt(3));
      return segment;
   }

   @Override
   public void writeClause(EdiSegment segment) {
   }

   /** FHS-11, the file control ID. */
   @Override
   public String formatTable(EdiSegment segment) {
      return field(segment, 9);
   }

   /** BHS-11, the batch control ID. */
   @Override
   public String formatValue(EdiSegment segment) {
      return field(segment, 9);
   }

   /** MSH-10, the message control ID. */
   @Override
   public String formatName(EdiSegment segment) {
      return field(segment, 8);
   }

   /** The message type, first component of MSH-9. */
   @Override
   public String formatColumn(EdiSegment segment) {
      return segment.getElementCount() > 7 ? segment.getElement(7).getComponentValue(0) : "";
   }

   /** MSH-12, the version. */
   @Override
   public String getTransactionVersion(EdiSegment header) {
      return field(header, 10);
   }

   /** The trailers carry counts, no control number. */
   @Override
   public String extractText(EdiSegment segment) {
      return "";
   }

   /** BTS and FTS written carry the count only. */
   @Override
   public boolean hasArgument() {
      return false;
   }

   @Override
   public boolean writesTransactionTrailer() {
      return false;
   }

   private static String field(EdiSegment segment, int index) {
      return segment.getElementCount() > index ? segment.getValue(index) : "";
   }
}
