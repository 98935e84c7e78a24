/*
 * Holds two public byte array fields and defines no methods.
 */
package EldaVan;

class ByteArrayPair {
    public byte[] firstBytes;

    public byte[] secondBytes;
}
