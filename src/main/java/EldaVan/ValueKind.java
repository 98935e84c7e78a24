/*
 * Pairs an integer code with a Java class. ZERO and ONE are shared instances with codes 0 and 1
 * and no class.
 */
package EldaVan;

public class ValueKind {
   public ValueKind(int code, Class type) {
      this.code = code;
      this.type = type;
   }

   public final int code;
   public final Class type;
   public static ValueKind ZERO = new ValueKind(0, null);
   public static ValueKind ONE = new ValueKind(1, null);
}
