/*
 * An immutable offset and length pair, set once by the constructor.
 */
package EldaVan;

/**
 * Position and length of one packed stream in the archive.
 */
class PackedStream {
    public final long offset;
    public final long length;

    PackedStream(long offset, long length) {
        this.offset = offset;
        this.length = length;
    }
}
