/*
 * Holds the raw bytes of one encoded value; decode reads them whatever the tag, and encode writes
 * them back under the tag it is given.
 */
package EldaVan;

/**
 * An ORAddress (X.411) in a GeneralName; its value is kept as read.
 */
class X400Address
{
	/**
	 * Starts empty, so encode before decode writes an empty value.
	 */
	public byte[] value = ByteConstants.EMPTY_BYTES;

	public void decode(StructReader reader, int tag)
	{
		value = reader.readBytes();
	}

	public void encode(StructWriter writer, int tag)
	{
		writer.writeTagged(tag, value);
	}
}
