/*
 * Supplies the EDI dialect hooks for the XML form, and most of them do nothing or return empty
 * strings because XML carries no delimiters, tags or control numbers to read. What it does hold is
 * output settings and three Meta XML fragments, which getMetaXml reads back by level.
 * parseInterchangeHeader always throws, so the header-reading path used by the other dialects
 * never runs for this one.
 */
package EldaVan;

/**
 * The XML form of an EDI document (input type 2): an Interchange element with Meta elements for
 * the envelope headers, FunctionalGroup and TransactionSet elements and one element per segment.
 * The settings here shape what the transformer writes; EdiParser reads the XML form as a whole.
 */
class XmlDialect extends AbstractDialect {
   private boolean useSchemaId;
   private boolean preserveWhitespace;
   /**
    * Defaults to true; the other flags start false and the Meta fragments empty.
    */
   private boolean delimitersAttr = true;
   private int xmlFormat;
   private int ediType;
   private String ixMetaXml = "";
   private String gsMetaXml = "";
   private String txMetaXml = "";

   public XmlDialect() {
      // Only the first three slots hold names; the last three, which X12Dialect fills with trailer
      // tags, stay empty.
      this.keywords = new String[]{"Interchange", "FunctionalGroup", "TransactionSet", "", "", ""};
   }

   /**
    * Writes text with the five XML special characters escaped.
    */
   public static void appendEscaped(String text, StringBuilder sb) {
      // Every character is checked, so a null text fails with NullPointerException; e.g. a<b&'c'
      // becomes a&lt;b&amp;&apos;c&apos;.
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
   }

   /**
    * The element name of a transaction set: "TX-", its version and its code, e.g. TX-00401-850.
    */
   public static String getElementName(TransactionSetDef transaction) {
      return "TX-" + transaction.getVersion() + "-" + transaction.getCode();
   }

   @Override
   public int getDialectId() { return 2; }

   public void setUseSchemaId(boolean value) { useSchemaId = value; }
   public void setPreserveWhitespace(boolean value) { preserveWhitespace = value; }
   public boolean isPreserveWhitespace() { return preserveWhitespace; }
   public void setDelimitersAttr(boolean value) { delimitersAttr = value; }
   public boolean isDelimitersAttr() { return delimitersAttr; }
   public void setXmlFormat(int value) { xmlFormat = value; }
   public void setEdiType(int value) { ediType = value; }
   public void setIxMetaXml(String value) { ixMetaXml = value; }
   public void setGsMetaXml(String value) { gsMetaXml = value; }
   public void setTxMetaXml(String value) { txMetaXml = value; }

   /**
    * The Meta element (IXMetaXML, GSMetaXML, TXMetaXML) EdiParser reads as the header of an
    * interchange (level 0), group (1) or transaction (2) whose XML has none.
    */
   String getMetaXml(int level) {
      // Any level other than 0 or 1, not just 2, gets the transaction fragment.
      return level == 0 ? ixMetaXml : level == 1 ? gsMetaXml : txMetaXml;
   }

   /** XML has no delimiters. */
   @Override
   public void applyDefaultDelimiters(DelimiterSet options) { }

   /**
    * Set ids and control numbers are empty strings because there is no EDI header to take them
    * from.
    */
   @Override
   public String getTransactionSetId(EdiSegment segment) { return ""; }
   @Override
   public String getInterchangeControlNumber(EdiSegment segment) { return ""; }
   @Override
   public String getGroupControlNumber(EdiSegment segment) { return ""; }
   @Override
   public String getTransactionControlNumber(EdiSegment segment) { return ""; }
   @Override
   public void checkInterchangeHeader(EdiSegment segment) { }

   /**
    * XML has no EDI header to read; EdiParser reads the document as a whole instead.
    */
   @Override
   public EdiSegment parseInterchangeHeader(SegmentLocation input, String text) throws ApiException {
      // Fails on every call with code 1105, whatever the input, so XML input must not be routed
      // through the header parser.
      throw new ApiException(1105, "Translation from XML or JSON to EDI is not supported.");
   }

   /**
    * No segment definitions exist for this dialect, so every tag gets null.
    */
   @Override
   public SegmentDef getSegmentDef(String tag) { return null; }
   @Override
   public String getDriverName() { return ""; }
   @Override
   public void defineInterchangeHeader(EdiSegment segment) { }
   @Override
   public void writeKeyword(EdiSegment keywordText) { }
   @Override
   public void buildTransactionHeader(TransactionSetDef transaction, String controlNumber, EdiSegment segment) { }
   @Override
   public void checkControlNumber(EdiSegment segment) { }
}
