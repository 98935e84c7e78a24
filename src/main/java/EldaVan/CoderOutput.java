/*
 * A sink that a coder writes decoded bytes to; the expected total size can be set before writing.
 */
package EldaVan;

/**
 * Where a coder writes what it decodes.
 */
interface CoderOutput {
    void write(byte[] buffer, int offset, int len);

    /** Sets the size the decoded data will have. */
    void setSize(long size);

    /** The size set by setSize, or the bytes written when none was set. */
    long getSize();
}
