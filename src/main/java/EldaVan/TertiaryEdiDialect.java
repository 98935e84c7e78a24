package EldaVan;

/**
 * The dialect of component type 3 (input type 4): the X12 envelope rules with segments ended by
 * a line break and no element delimiters of their own.
 */
class TertiaryEdiDialect extends X12Dialect {
   @Override
   public int getDialectId() {
      return 4;
   }

   @Override
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('\u0000');
      delimiters.setSegmentTerminator('\n');
      delimiters.setComponentSeparator('\u0000');
      delimiters.setRepetitionSeparator('\u0000');
      delimiters.setReleaseCharacter('\u0000');
   }
}
