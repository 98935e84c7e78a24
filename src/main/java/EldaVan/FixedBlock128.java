package EldaVan;

/**
 * Byte string decoder using the tag 0x80.
 */
class FixedBlock128 extends ByteStringDecoder {

    /**
     * Constructs a new block 128 decoder.
     *
     */
    public FixedBlock128() {
        super();
        // Only the tag differs from the base decoder: context-specific [0], primitive.
        tag = 0x80;
    }
}
