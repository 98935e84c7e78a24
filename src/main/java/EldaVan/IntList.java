/*
 * Gives a list of Integer values its own named type.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Growable list of int values.
 */
class IntList extends ArrayList<Integer> {
    private static final long serialVersionUID = 1L;
}
