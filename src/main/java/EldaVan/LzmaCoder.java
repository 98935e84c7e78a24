/*
 * Decodes one LZMA input into one output. run wraps the coder's input as an InputStream, builds
 * the decompressor through decoder, and copies the decoded bytes to the output in 8 KiB blocks
 * until a read returns no more. Subclasses change only decoder.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * The LZMA coder of 7-Zip folders, decoding through XZ for Java. Its properties are the 7-Zip
 * ones: the lc/lp/pb byte followed by the dictionary size (4 bytes, little-endian).
 */
class LzmaCoder extends Coder {
    protected final byte[] properties;

    LzmaCoder(byte[] properties) {
        super(1, 1);
        this.properties = properties;
    }

    @Override
    public void run() {
        final CoderInput input = getInput(0);
        InputStream in = new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) {
                return input.read(b, off, len);
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                // Masking with 0xFF keeps a byte such as 0xFF from reading as -1, which would end
                // the stream early.
                return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
            }
        };
        CoderOutput out = getOutput(0);
        try (InputStream lzma = decoder(in, out.getSize())) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = lzma.read(buf, 0, buf.length)) > 0)
                out.write(buf, 0, n);
        } catch (IOException e) {
            // run declares no checked exceptions, so decoding failures leave as ArchiveException.
            throw new ArchiveException(e);
        }
    }

    protected InputStream decoder(InputStream in, long size) throws IOException {
        // Bytes 1 to 4 are little-endian, so 00 00 10 00 gives 0x00100000, which is 1 MiB;
        // properties must hold at least five bytes.
        int dictSize = (properties[1] & 0xFF) | (properties[2] & 0xFF) << 8
                | (properties[3] & 0xFF) << 16 | (properties[4] & 0xFF) << 24;
        return new LZMAInputStream(in, size, properties[0], dictSize);
    }
}
