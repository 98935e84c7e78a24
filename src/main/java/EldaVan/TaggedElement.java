/*
 * Decodes one element chosen by the next tag: 128 stores raw bytes, 161 a ContextElement, and any
 * other tag a SequenceDecoder. Each call sets just one field.
 */
package EldaVan;

class TaggedElement {
    public SequenceDecoder primitive = null;
    public byte[] rawValue = null;
    public ContextElement constructed = null;

    public void readElement(StructReader reader) {
        int tag = reader.peekTag();
        if (tag == 128) {
            this.rawValue = reader.readBytes();
        } else if (tag == 161) {
            this.constructed = new ContextElement();
            this.constructed.decode(reader, tag);
        } else {
            this.primitive = new SequenceDecoder();
            this.primitive.decode(reader);
        }

    }
}
