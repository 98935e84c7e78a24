/*
 * Carries a stored procedure's inputs, host objects and outputs. The host fills inputs and
 * objects; the procedure reads them, sets outputs on the current row and calls flushRow to append
 * that row to rows, which the host then reads back.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What a stored procedure body works with: its inputs by name, the objects the host hands it
 * (the "connection" settings, a "stream:..." output stream), and the output rows it returns.
 */
public class StoredProcContext {
    /** Input values by name. */
    final Hashtable<String, String> inputs = new Hashtable<String, String>();
    /** Objects of the host by name. */
    final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    /** The rows flushed so far, each its outputs by name. */
    final List<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
    private Hashtable<String, String> row = new Hashtable<String, String>();

    /** The input of the name, or null. */
    public String getInput(String name) {
        return inputs.get(name);
    }

    /** The host object of the name, or null. */
    public Object getObject(String name) {
        return objects.get(name);
    }

    /** Sets an output of the current row. */
    public void setOutput(String name, String value) {
        // A second value for the same name replaces the first; a null name or value makes
        // Hashtable throw NullPointerException.
        row.put(name, value);
    }

    /** Ends the current row: it joins the rows, and a new empty row begins. */
    public void flushRow() {
        // The row object itself is added, not copied, so a fresh table must replace it before
        // further setOutput calls; outputs set after the last flush never reach rows.
        rows.add(row);
        row = new Hashtable<String, String>();
    }
}
