/*
 * A list of BindPair links, named as a type of its own.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Bind pairs of a folder.
 */
class BindPairList extends ArrayList<BindPair> {
    private static final long serialVersionUID = 1L;
}
