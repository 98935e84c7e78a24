/*
 * A list of StreamBuffer objects, named as a type of its own.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Buffers that link the coders of a folder.
 */
class BufferList extends ArrayList<StreamBuffer> {
    private static final long serialVersionUID = 1L;
}
