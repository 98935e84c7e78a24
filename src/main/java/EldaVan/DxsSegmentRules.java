package EldaVan;

class DxsSegmentRules extends AbstractDialect {
   public DxsSegmentRules() {
      initSegmentNames();
      initTables();
   }

   @Override
   public int getDialectId() {
      return 7;
   }

   @Override
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('*');
      delimiters.setSegmentTerminator('~');
      delimiters.setComponentSeparator('>');
      delimiters.setRepetitionSeparator('^');
      delimiters.setReleaseCharacter('\u0000');
   }

   @Override
   public void clearState() {
      super.clearState();
      this.parser.clear();
   }

   @Override
   public String getInterchangeControlNumber(EdiSegment segment) {
      return segment.getValue(3);
   }

   @Override
   public String getGroupControlNumber(EdiSegment segment) {
      return "";
   }

   @Override
   public String getTransactionControlNumber(EdiSegment segment) {
      return segment.getValue(1);
   }

   @Override
   public String getTransactionSetId(EdiSegment segment) {
      return segment.getValue(0);
   }

   @Override
   public void checkInterchangeHeader(EdiSegment segment) {
      if ("DXS".equals(segment.getTag())) {
         if (segment.getElementCount() < 6) {
            throw new ApiException(1102, "Invalid segment: Missing elements in DXS or DXS too short.");
         }

         for(int index = 0; index < segment.getElementCount(); ++index) {
            EdiElement element = segment.getElement(index);
            SimpleElementDef rule = (SimpleElementDef)element.getDefinition();
            if (rule != null) {
               String value = element.getValue();
               if (value.length() > rule.getMaxLength()) {
                  String message = "Value for field " + rule.getName() + " has length (" + value.length() + ") outside of range [" + rule.getMinLength() + "," + rule.getMaxLength() + "].";
                  throw new ApiException(1099, message);
               }
            }
         }

         if (!segment.getElement(1).getValue().equals("DX")) {
            throw new ApiException(1106, "DXS02 should be 'DX'.");
         }

         String testIndicator = segment.getElement(5).getValue();
         if (!testIndicator.equals("P") && !testIndicator.equals("T")) {
            throw new ApiException(1107, "DXS06 should be 'P' or 'T'.");
         }
      }

   }

   @Override
   public boolean usesRepetitionSeparator() {
      String name = this.getVersion();
      if (EdiUtil.isEmpty(name)) {
         return false;
      } else {
         return EdiUtil.parseInt(name) >= 402;
      }
   }

   @Override
   public EdiSegment parseInterchangeHeader(SegmentLocation input, String text) throws ApiException {
      if (!text.startsWith("DXS")) {
         throw new ApiException(1003, "Did not find DXS segment");
      } else {
         char elementSeparator = text.charAt(3);
         DelimiterSet delimiters = new DelimiterSet();
         char segmentTerminator = text.charAt(text.length() - 1);
         delimiters.copyFrom(this.getDelimiters());
         delimiters.setElementSeparator(elementSeparator);
         delimiters.setSegmentTerminator(segmentTerminator);
         delimiters.setComponentSeparator('\u0000');
         delimiters.setRepetitionSeparator('\u0000');
         SegmentDef definition = this.getSegmentDef("DXS");
         this.parser.start();
         this.parser.setDelimiters(delimiters);
         this.parser.setDefinition(definition);
         this.parser.parse(input, text);
         this.parser.finish();
         EdiSegment segment = this.parser.getResult();
         if (segment.getElementCount() >= 2) {
            String version = segment.getElement(2).getValue();
            if (version.endsWith("UCS")) {
               int length = version.length();
               String name = version.substring(0, length - 3);
               if (name.endsWith("0")) {
                  name = name.substring(0, name.length() - 1);
               }

               this.setVersion(name);
            }
         }

         this.setDelimiters(delimiters);
         return segment;
      }
   }

   @Override
   public SegmentDef getSegmentDef(String tag) {
      if ("DXS".equals(tag)) {
         return this.dxsTable;
      } else {
         return "DXE".equals(tag) ? this.dxeTable : null;
      }
   }

   @Override
   public String getDriverName() {
      return "";
   }

   @Override
   public void defineInterchangeHeader(EdiSegment segment) {
      segment.setDefinition(this.getSegmentDef("DXS"));
   }

   @Override
   public void writeKeyword(EdiSegment segment) {
   }

   @Override
   public void buildInterchangeTrailer(EdiSegment header, EdiSegment trailer, int count) {
      super.buildInterchangeTrailer(header, trailer, count);
      // the trailer carries its two elements in swapped order
      String first = trailer.getValue(0);
      trailer.setValue(0, trailer.getValue(1));
      trailer.setValue(1, first);
   }

   @Override
   public String getTrailerControlNumber(EdiSegment segment) {
      // the trailer's control number is its first element, as buildInterchangeTrailer writes it
      return this.isInterchangeTrailer(segment.getTag()) ? segment.getValue(0) : super.getTrailerControlNumber(segment);
   }

   @Override
   public void buildTransactionHeader(TransactionSetDef transaction, String controlNumber, EdiSegment segment) {
      if (transaction != null) {
         segment.setTag(transaction.getTag(0));
      } else {
         segment.setTag("ST");
      }

      segment.setValue(1, controlNumber);
   }

   @Override
   public void checkControlNumber(EdiSegment segment) {
      if (this.isInterchangeHeader(segment.getTag())) {
         if (!segment.hasValue(3)) {
            throw EdiUtil.missingElement(segment.getPosition(), "Control Number");
         }
      } else if (this.isTransactionHeader(segment.getTag()) && !segment.hasValue(1)) {
         throw EdiUtil.missingElement(segment.getPosition(), "Control Number");
      }

   }

   private void configureSegment(String tag, SegmentDef definition) {
      ((TaggedDefinition)definition).setTag(tag);
      definition.setName(tag);
      if (EdiUtil.textEquals(tag, "DXS")) {
         this.addElement(definition, "DXS01", 3, 1, 10, false, "Communications ID");
         this.addElement(definition, "DXS02", 1, 2, 2, false, "Functional Identifier Code");
         this.addElement(definition, "DXS03", 3, 1, 12, false, "Version/Release/Industry Identifier Code");
         this.addElement(definition, "DXS04", 0, 1, 5, false, "Transmission Control Number");
         this.addElement(definition, "DXS05", 3, 1, 10, true, "Communications ID");
         this.addElement(definition, "DXS06", 1, 1, 1, true, "Test Indicator");
      } else if (EdiUtil.textEquals(tag, "DXE")) {
         this.addElement(definition, "DXE01", 4, 1, 5, false, "Transmission Control Number");
         this.addElement(definition, "DXE02", 4, 1, 6, false, "Number of Transaction Sets Included");
      }

   }

   private void addElement(SegmentDef definition, String id, int type, int minLength, int maxLength, boolean optional, String description) {
      definition.addElement(id, type, minLength, maxLength, optional, description);
   }

   private void initSegmentNames() {
      this.keywords = new String[]{"DXS", "", "ST", "SE", "", "DXE"};
   }

   private void initTables() {
      this.dxsTable.clear();
      this.dxeTable.clear();
      this.configureSegment("DXS", this.dxsTable);
      this.configureSegment("DXE", this.dxeTable);
   }

   private SegmentSyntax parser = new SegmentSyntax();
   private SegmentDef dxsTable = new SegmentDef();
   private SegmentDef dxeTable = new SegmentDef();
}
