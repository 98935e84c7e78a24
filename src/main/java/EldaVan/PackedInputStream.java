/*
 * Reads bytes from the range [offset, offset+length) of an ArchiveSource. position records how far
 * reading has got, so each read continues where the last stopped.
 */
package EldaVan;

/**
 * Reads one packed stream, a range of the archive, as a coder input.
 */
class PackedInputStream implements CoderInput {
    private ArchiveSource source;
    private final long offset;
    private final long length;
    private long position;
    private boolean closeAtEnd;

    PackedInputStream(ArchiveSource source, long offset, long length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    /** When set, the stream lets go of the archive once its last byte is read. */
    public void setCloseAtEnd(boolean closeAtEnd) {
        this.closeAtEnd = closeAtEnd;
    }

    @Override
    public int read(byte[] buffer, int off, int len) {
        if (source == null || position >= length)
            return -1;
        // The request is clamped to the bytes left: with length 10, position 8 and len 4096, only
        // 2 bytes are asked for at offset+8. The minimum never exceeds len, so the int cast loses
        // nothing.
        int n = source.read(offset + position, buffer, off, (int) Math.min(len, length - position));
        if (n > 0)
            position += n;
        if (closeAtEnd && (n < 0 || position >= length))
            source = null;
        return n;
    }

    @Override
    public long getSize() {
        return length;
    }
}
