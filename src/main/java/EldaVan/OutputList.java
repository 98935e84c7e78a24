/*
 * A plain ArrayList of CoderOutput with no behaviour added.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Outputs that a folder's decoded data goes to.
 */
class OutputList extends ArrayList<CoderOutput> {
    private static final long serialVersionUID = 1L;
}
