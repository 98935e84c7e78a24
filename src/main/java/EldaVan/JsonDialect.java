/*
 * Inherits all of XmlDialect's handling and differs only in reporting dialect id 6.
 */
package EldaVan;

/**
 * The JSON form of an EDI document (input type 6): the same tree as the XML form, written as
 * JSON objects, which EdiParser reads back.
 */
class JsonDialect extends XmlDialect {
   @Override
   public int getDialectId() { return 6; }
}
