/*
 * Holds an XML attribute's name, namespace URI, prefix and value, and renders it as name=value
 * text.
 */
package EldaVan;

public class XmlAttribute extends XmlNode {
   String name;
   String uri;
   String prefix;
   String value;

   public XmlAttribute(String name, String uri, String prefix, String value) {
      this.name = name;
      this.uri = uri;
      this.prefix = prefix;
      this.value = value;
   }

   /**
    * Empty strings rather than nulls, so toString and equals work on a default instance.
    */
   public XmlAttribute() {
      this.name = "";
      this.uri = "";
      this.prefix = "";
      this.value = "";
   }

   public String getName() {
      return this.name;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getValue() {
      return this.value;
   }

   public boolean matchesName(String attrName) {
      // A name with a colon after its first character is compared as prefix:name, e.g. "x:id"
      // matches prefix x and name id; otherwise only the local name is compared.
      return attrName.indexOf(58) > 0 ? attrName.equals(this.prefix + ":" + this.name) : attrName.equals(this.name);
   }

   public boolean equals(Object obj) {
      // A String argument is treated as a name to match.
      if (obj instanceof String) {
         return this.matchesName((String)obj);
      } else if (obj instanceof XmlAttribute) {
         XmlAttribute other = (XmlAttribute)obj;
         // Attributes match on URI and local name; prefix and value are ignored.
         return this.uri.equals(other.uri) && this.name.equals(other.name);
      } else {
         return super.equals(obj);
      }
   }

   public int hashCode() {
      return super.hashCode();
   }

   public String toString() {
      StringBuffer ret = new StringBuffer();
      if (this.prefix.length() > 0) {
         ret.append(this.prefix + ":");
      }

      // use single quotes when the value contains a double quote
      int quote = this.value.indexOf(34) >= 0 ? 39 : 34;
      ret.append(this.name + "=" + (char)quote + this.value + (char)quote);
      return ret.toString();
   }

   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
