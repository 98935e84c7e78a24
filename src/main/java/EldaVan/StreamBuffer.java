/*
 * Keeps bytes in a growable array so one coder can write them and the next can read them back in
 * order. Writes append at count and reads advance position, so a read sees everything written
 * before it; getSize reports the declared size if one was set, otherwise the bytes held.
 */
package EldaVan;

import java.util.Arrays;

/**
 * In-memory stream between two coders: one writes into it, the next reads it back.
 */
class StreamBuffer implements CoderInput, CoderOutput {
    private byte[] data = new byte[4096];
    private int count;
    private int position;
    /**
     * -1 means no size has been declared.
     */
    private long size = -1;

    /**
     * @param password the folder's password (the buffer itself holds plain data)
     */
    StreamBuffer(String password) {
    }

    @Override
    public void write(byte[] buffer, int offset, int len) {
        if (count + len > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + len));
        System.arraycopy(buffer, offset, data, count, len);
        count += len;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) {
        // -1 signals that every written byte has been read.
        if (position >= count)
            return -1;
        int n = Math.min(len, count - position);
        System.arraycopy(data, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public long getSize() {
        return size >= 0 ? size : count;
    }

    /** Drops the buffered data. */
    public void release() {
        // A later write still works, since growth takes count plus len even from an empty array.
        data = new byte[0];
        count = 0;
        position = 0;
    }
}
