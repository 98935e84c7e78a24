/*
 * Positional reads over a seekable byte channel, turning I/O failures into unchecked archive
 * errors.
 */
package EldaVan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Random-access bytes of an archive (a file channel, or an in-memory channel).
 */
class ArchiveSource {
    private final SeekableByteChannel channel;

    ArchiveSource(SeekableByteChannel channel) {
        this.channel = channel;
    }

    /** Reads up to len bytes at position; returns how many, or -1 at the end. */
    public int read(long position, byte[] buffer, int offset, int len) {
        try {
            // The channel position is shared state, so each read sets it first instead of relying
            // on where the last read ended.
            channel.position(position);
            return channel.read(ByteBuffer.wrap(buffer, offset, len));
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }
}
