package EldaVan;

/**
 * The HL7 dialect (input type 5): FHS/BHS/MSH headers with BTS/FTS trailers, fields separated by
 * '|', components by '^', sub-components by '&', repetitions by '~', escape '\', segments ended
 * by a carriage return.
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
}
