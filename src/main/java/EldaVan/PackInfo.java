/*
 * Packed streams are kept in a public list; getStream indexes it directly, so an out-of-range
 * index throws.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The packed streams of an archive, by index.
 */
class PackInfo {
    public final List<PackedStream> streams = new ArrayList<PackedStream>();

    public PackedStream getStream(int index) {
        return streams.get(index);
    }
}
