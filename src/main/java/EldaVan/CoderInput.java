package EldaVan;

/**
 * Data a coder reads.
 */
interface CoderInput {
    /** Reads up to len bytes; returns how many, or -1 at the end. */
    int read(byte[] buffer, int offset, int len);

    /** Size of the data in bytes. */
    long getSize();
}
