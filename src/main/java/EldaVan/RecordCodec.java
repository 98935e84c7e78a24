/*
 * Reads one tagged element through StructReader into tag and value, and writes the same pair back
 * through StructWriter.
 */
package EldaVan;

/**
 * The header of a binary record: one element, kept as read. A new header is an empty SEQUENCE.
 */
class RecordCodec
{
	public int tag = 0x30;
	public byte[] value = ByteConstants.EMPTY_BYTES;

	public void readFrom(StructReader reader)
	{
		// The header is read first so that getTag and readBytes see this element.
		reader.readHeader();
		tag = reader.getTag();
		value = reader.readBytes();
	}

	public void writeTo(StructWriter writer)
	{
		writer.writeTagged(tag, value);
	}
}
