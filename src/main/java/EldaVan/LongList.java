/*
 * An ArrayList of boxed Long values under its own name, with a fixed serialVersionUID.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Growable list of long values.
 */
class LongList extends ArrayList<Long> {
    private static final long serialVersionUID = 1L;
}
