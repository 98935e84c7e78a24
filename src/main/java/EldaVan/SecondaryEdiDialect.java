package EldaVan;

/**
 * The dialect of component type 2 (input type 3): the X12 envelope rules with the delimiters
 * '+', '\'', ':' and release character '?'.
 */
class SecondaryEdiDialect extends X12Dialect {
   @Override
   public int getDialectId() {
      return 3;
   }

   @Override
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('+');
      delimiters.setSegmentTerminator('\'');
      delimiters.setComponentSeparator(':');
      delimiters.setRepetitionSeparator('\u0000');
      delimiters.setReleaseCharacter('?');
   }
}
