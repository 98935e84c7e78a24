/*
 * Holds a named table as a list of rows, each row an array of strings.
 */
package EldaVan;

import java.util.ArrayList;

public class TableData {

   public String name;

   public ArrayList<String[]> rows;
   
   TableData(String name, ArrayList<String[]> rows) {
       this.name = name;
       this.rows = rows;
   }
}
