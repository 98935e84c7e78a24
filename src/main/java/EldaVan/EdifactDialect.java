package EldaVan;

/**
 * The EDIFACT dialect (input type 1): UNB/UNG/UNH headers with UNT/UNE/UNZ trailers and the
 * delimiters '+', '\'', ':', '*' with release character '?'. The envelope is read by the X12
 * rules, with the EDIFACT control number positions.
 */
class EdifactDialect extends X12Dialect {
   public EdifactDialect() {
      this.keywords = new String[]{"UNB", "UNG", "UNH", "UNT", "UNE", "UNZ"};
   }

   @Override
   public int getDialectId() {
      return 1;
   }

   @Override
   public void setOptions(DelimiterSet delimiters) {
      delimiters.setElementSeparator('+');
      delimiters.setSegmentTerminator('\'');
      delimiters.setComponentSeparator(':');
      delimiters.setRepetitionSeparator('*');
      delimiters.setReleaseCharacter('?');
      delimiters.setDecimalMark('.');
   }

   /** UNB05. */
   @Override
   public String formatTable(EdiSegment segment) {
      return segment.getValue(4);
   }

   /** UNG05. */
   @Override
   public String formatValue(EdiSegment segment) {
      return segment.getValue(4);
   }

   /** UNH01. */
   @Override
   public String formatName(EdiSegment segment) {
      return segment.getValue(0);
   }

   /** The message type, first component of UNH02. */
   @Override
   public String formatColumn(EdiSegment segment) {
      return segment.getElement(1).getComponentValue(0);
   }

   @Override
   public void writeClause(EdiSegment segment) {
   }

   @Override
   public boolean supportsAlias() {
      return true;
   }
}
