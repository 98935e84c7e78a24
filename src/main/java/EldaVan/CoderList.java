/*
 * Holds a folder's coders in an ArrayList whose positions are the coder indexes.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Coders of a folder, by index.
 */
class CoderList extends ArrayList<Coder> {
    private static final long serialVersionUID = 1L;

    /** Replaces the list's coders with the given ones. */
    public void setCoders(List<Coder> coders) {
        // Clearing first makes the list match the given list exactly, with positions starting
        // again at zero.
        clear();
        addAll(coders);
    }
}
