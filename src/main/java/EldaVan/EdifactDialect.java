package EldaVan;

/**
 * The EDIFACT dialect (input type 1): UNB/UNG/UNH headers with UNT/UNE/UNZ trailers and the
 * delimiters '+', '\'', ':', '*' with release character '?', or those a UNA service string gives.
 * The envelope is read by the X12 rules, with the EDIFACT control number positions.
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
   public void applyDefaultDelimiters(DelimiterSet delimiters) {
      delimiters.setElementSeparator('+');
      delimiters.setSegmentTerminator('\'');
      delimiters.setComponentSeparator(':');
      delimiters.setRepetitionSeparator('*');
      delimiters.setReleaseCharacter('?');
      delimiters.setDecimalMark('.');
   }

   /** UNB05. */
   @Override
   public String getInterchangeControlNumber(EdiSegment segment) {
      return segment.getValue(4);
   }

   /** UNG05. */
   @Override
   public String getGroupControlNumber(EdiSegment segment) {
      return segment.getValue(4);
   }

   /** UNH01. */
   @Override
   public String getTransactionControlNumber(EdiSegment segment) {
      return segment.getValue(0);
   }

   /** The message type, first component of UNH02. */
   @Override
   public String getTransactionSetId(EdiSegment segment) {
      return segment.getElement(1).getComponentValue(0);
   }

   /** The message version and release, UNH02 components 2 and 3 (e.g. D96A). */
   @Override
   public String getTransactionVersion(EdiSegment header) {
      EdiElement id = header.getElement(1);
      return id.getComponentValue(1) + id.getComponentValue(2);
   }

   @Override
   public void checkInterchangeHeader(EdiSegment segment) {
   }

   /**
    * The UNB and UNG elements, each as its components: data type (3 AN, 4 N), minimum and maximum
    * length (0 and n for an..n); an element of more than one component is a composite.
    */
   private static final int[][][] ENVELOPE = {
      {{3, 4, 4, 4, 1, 1}, {3, 0, 35, 3, 0, 4, 3, 0, 14}, {3, 0, 35, 3, 0, 4, 3, 0, 14}, {4, 6, 6, 4, 4, 4}, {3, 0, 14},
         {3, 0, 14, 3, 0, 2}, {3, 0, 14}, {3, 0, 1}, {4, 0, 1}, {3, 0, 35}, {4, 0, 1}},
      {{3, 0, 6}, {3, 0, 35, 3, 0, 4}, {3, 0, 35, 3, 0, 4}, {4, 6, 6, 4, 4, 4}, {3, 0, 14}, {3, 0, 2}, {3, 0, 3, 3, 0, 3, 3, 0, 6}, {3, 0, 14}}};

   /**
    * The envelope segments are known by their tags, and the UNB and UNG headers by their elements
    * too.
    */
   @Override
   public SegmentDef getSegmentDef(String tag) {
      SegmentDef definition = super.getSegmentDef(tag);
      int[][] elements = definition == null ? new int[0][] : "UNB".equals(tag) ? ENVELOPE[0] : "UNG".equals(tag) ? ENVELOPE[1] : new int[0][];
      for (int i = 0; i < elements.length; i++) {
         String name = EdiElement.nameOf(tag, i);
         CompositeElementDef composite = new CompositeElementDef(name, name);
         for (int c = 0; c < elements[i].length; c += 3)
            composite.addItem(new SimpleElementDef(elements[i].length > 3 ? name + "-" + (c / 3 + 1) : name, elements[i][c], elements[i][c + 1], elements[i][c + 2], false));
         definition.addItem(elements[i].length > 3 ? composite : composite.getItem(0));
      }
      return definition;
   }

   /**
    * A UNA service string before UNB gives the component and element separators, the decimal
    * mark, the release character, the repetition separator (a space for none) and the segment
    * terminator (line breaks after it are skipped); without one the EDIFACT defaults apply.
    */
   @Override
   public EdiSegment parseInterchangeHeader(SegmentLocation input, String text) throws ApiException {
      DelimiterSet d = getDelimiters();
      applyDefaultDelimiters(d);
      setServiceString("");
      if (text.startsWith("UNA") && text.length() > 9) {
         setServiceString(text.substring(0, 9));
         d.setComponentSeparator(text.charAt(3));
         d.setDecimalMark(text.charAt(5));
         d.setReleaseCharacter(text.charAt(6) == ' ' ? '\u0000' : text.charAt(6));
         d.setRepetitionSeparator(text.charAt(7) == ' ' ? '\u0000' : text.charAt(7));
         text = text.substring(9).replaceFirst("^[\\r\\n]+", "");
      }
      return super.parseInterchangeHeader(input, text);
   }

   @Override
   public boolean usesRepetitionSeparator() {
      return true;
   }
}
