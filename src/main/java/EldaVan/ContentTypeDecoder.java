package EldaVan;

/**
 * Decodes a SEQUENCE made of an object identifier followed by a [0]-tagged value
 * whose decoder is chosen by that identifier.
 */
class ContentTypeDecoder extends TaggedDecoder {
    AbstractBridge oidDecoder;
    SequenceDecoder valueDecoder;
    
    /**
     * Constructs a new Content-Type decoder.
     *
     */
    public ContentTypeDecoder() {
        super();
        oidDecoder = new AbstractBridge();
        valueDecoder = new SequenceDecoder(0xa0);
        tag = 0x30;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(DerWriter writer) throws ApiException {
        DerWriter contentWriter = new DerWriter();
        oidDecoder.encode(contentWriter);
        valueDecoder.encode(contentWriter);
        // Both parts go into a separate writer so the whole content exists before the 0x30 tag is
        // applied to it.
        contentWriter.writeTag(tag);
        writer.write(contentWriter.toByteArray());
    }


    /**
     * {@inheritDoc}
     * @param data {@inheritDoc}
     * @param index {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    protected int decodeContent(byte[] data, int index) {
        // The identifier is decoded first because it alone selects which decoder reads the
        // [0]-tagged value that follows.
        index = oidDecoder.decode(data, index);
        if (!oidDecoder.valid)
            return index;
        if (oidDecoder.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            index = valueDecoder.decodeItem(data, index, new ContentDecoder());
            if (!valueDecoder.valid)
                return index;
        }
        else if (oidDecoder.oid.equals("1.3.6.1.4.1.311.25.1")) {
            index = valueDecoder.decodeItem(data, index, new ByteStringDecoder());
            if (!valueDecoder.valid)
                return index;
        }
        else {
            throw new ApiException(224,
                "Unrecognized Content-Type object identifier " + oidDecoder.oid);
        }
        // Decoding continues just past the value.
        return decodeChildren(data, index);
    }
}
