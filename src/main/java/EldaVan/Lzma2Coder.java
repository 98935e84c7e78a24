/*
 * Narrows LzmaCoder to LZMA2 by overriding only the decoder it builds; the copy loop in run is
 * inherited.
 */
package EldaVan;

import java.io.InputStream;

import org.tukaani.xz.LZMA2InputStream;

/**
 * The LZMA2 coder of 7-Zip folders (the default of 7-Zip), decoding through XZ for Java. Its one
 * property byte gives the dictionary size: 2 or 3 times a power of two, from 4 KiB.
 */
class Lzma2Coder extends LzmaCoder {
    Lzma2Coder(byte[] properties) {
        super(properties);
    }

    @Override
    protected InputStream decoder(InputStream in, long size) {
        int bits = properties[0] & 0x3F;
        // The low six bits select the size: 0 gives 2<<11 = 4096, 1 gives 3<<11 = 6144, 18 gives
        // 2<<20 = 2 MiB, and 40 or more gives the library's maximum.
        return new LZMA2InputStream(in, bits >= 40 ? LZMA2InputStream.DICT_SIZE_MAX : (2 | (bits & 1)) << (bits / 2 + 11));
    }
}
