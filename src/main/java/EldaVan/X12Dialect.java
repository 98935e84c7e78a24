package EldaVan;

/**
 * The X12 dialect (input type 0): ISA/GS/ST headers with SE/GE/IEA trailers, delimiters '*', '~',
 * '>' and, from version 00402 on, the repetition separator given in ISA11.
 */
class X12Dialect extends AbstractDialect {
   private final SegmentSyntax parser = new SegmentSyntax();

   public X12Dialect() {
      this.keywords = new String[]{"ISA", "GS", "ST", "SE", "GE", "IEA"};
   }

   @Override
   public int getDialectId() {
      return 0;
   }

   @Override
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('*');
      delimiters.setSegmentTerminator('~');
      delimiters.setComponentSeparator('>');
      delimiters.setRepetitionSeparator('^');
      delimiters.setReleaseCharacter('\u0000');
   }

   /** ISA13. */
   @Override
   public String getInterchangeControlNumber(EdiSegment segment) {
      return segment.getValue(12);
   }

   /** GS06. */
   @Override
   public String getGroupControlNumber(EdiSegment segment) {
      return segment.getValue(5);
   }

   /** ST02. */
   @Override
   public String getTransactionControlNumber(EdiSegment segment) {
      return segment.getValue(1);
   }

   /** ST01. */
   @Override
   public String getTransactionSetId(EdiSegment segment) {
      return segment.getValue(0);
   }

   /**
    * An interchange header needs its sixteen elements.
    */
   @Override
   public void checkInterchangeHeader(EdiSegment segment) {
      if (isInterchangeHeader(segment.getTag()) && segment.getElementCount() < 16) {
         throw new ApiException(1102, "Invalid segment: Missing elements in ISA or ISA too short.");
      }
   }

   /**
    * The repetition separator is used from version 00402 on.
    */
   @Override
   public boolean usesRepetitionSeparator() {
      return !EdiUtil.isEmpty(getVersion()) && EdiUtil.parseInt(getVersion()) >= 402;
   }

   /**
    * Parses the interchange header and takes the delimiters it declares: the element separator
    * after the tag, the terminator at its end, and for ISA the component separator (ISA16), the
    * version (ISA12) and the repetition separator (ISA11).
    */
   @Override
   public EdiSegment parseInterchangeHeader(SegmentLocation input, String text) throws ApiException {
      String tag = getInterchangeHeaderTag();
      if (!text.startsWith(tag) || text.length() <= tag.length() + 1) {
         throw new ApiException(1003, "Did not find " + tag + " segment");
      }
      DelimiterSet delimiters = new DelimiterSet();
      delimiters.copyFrom(this.getDelimiters());
      delimiters.setElementSeparator(text.charAt(tag.length()));
      delimiters.setSegmentTerminator(text.charAt(text.length() - 1));
      boolean isa = "ISA".equals(tag);
      if (isa) {
         // ISA16 holds the component separator itself, so the header is split without one.
         delimiters.setComponentSeparator('\u0000');
         delimiters.setRepetitionSeparator('\u0000');
      }
      parser.start();
      parser.setDelimiters(delimiters);
      parser.setDefinition(getSegmentDef(tag));
      parser.parse(input, text);
      EdiSegment segment = parser.getResult();
      if (isa) {
         delimiters.setComponentSeparator(text.charAt(text.length() - 2));
      }
      if (isa && segment.getElementCount() >= 12) {
         setVersion(segment.getValue(11));
         if (usesRepetitionSeparator() && segment.getValue(10).length() == 1) {
            delimiters.setRepetitionSeparator(segment.getValue(10).charAt(0));
         }
      }
      this.setDelimiters(delimiters);
      return segment;
   }

   /** The ISA and GS elements: data type (1 ID, 3 AN, 4 N, 0 other), minimum and maximum length. */
   private static final int[][] ENVELOPE = {
      {1, 2, 2, 3, 10, 10, 1, 2, 2, 3, 10, 10, 1, 2, 2, 3, 15, 15, 1, 2, 2, 3, 15, 15, 0, 6, 6, 0, 4, 4, 1, 1, 1, 1, 5, 5, 4, 9, 9, 1, 1, 1, 1, 1, 1, 1, 1, 1},
      {1, 2, 2, 3, 2, 15, 3, 2, 15, 0, 8, 8, 0, 4, 8, 4, 1, 9, 1, 1, 2, 3, 1, 12}};

   /**
    * The envelope segments are known by their tags, and the ISA and GS headers by their elements
    * too.
    */
   @Override
   public SegmentDef getSegmentDef(String tag) {
      for (String keyword : keywords) {
         if (EdiUtil.matches(keyword, tag)) {
            SegmentDef definition = new SegmentDef();
            definition.setTag(tag);
            definition.setName(tag);
            int[] elements = "ISA".equals(tag) ? ENVELOPE[0] : "GS".equals(tag) ? ENVELOPE[1] : new int[0];
            for (int i = 0; i < elements.length; i += 3)
               definition.addElement(EdiElement.nameOf(tag, i / 3), elements[i], elements[i + 1], elements[i + 2], false, "");
            return definition;
         }
      }
      return null;
   }

   @Override
   public String getDriverName() {
      return "";
   }

   @Override
   public void defineInterchangeHeader(EdiSegment segment) {
      segment.setDefinition(this.getSegmentDef(getInterchangeHeaderTag()));
   }

   @Override
   public void writeKeyword(EdiSegment segment) {
   }

   @Override
   public void buildTransactionHeader(TransactionSetDef transaction, String controlNumber, EdiSegment segment) {
      segment.setTag(transaction != null ? transaction.getTag(0) : getTransactionHeaderTag());
      segment.setValue(1, controlNumber);
   }

   /**
    * Headers need their control number.
    */
   @Override
   public void checkControlNumber(EdiSegment segment) {
      if (this.isInterchangeHeader(segment.getTag()) && !segment.hasValue(12)
            || this.isTransactionHeader(segment.getTag()) && !segment.hasValue(1)) {
         throw EdiUtil.missingElement(segment.getPosition(), "Control Number");
      }
   }
}
