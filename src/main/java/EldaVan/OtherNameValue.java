/*
 * decode reads, inside the constructed element of the given tag, an object identifier and then raw
 * bytes; encode writes the identifier and wraps value under tag 0xa0.
 */
package EldaVan;

/**
 * An otherName of a GeneralName (RFC 5280): a type identifier and an explicitly [0]-tagged value,
 * which is kept as its encoded element.
 */
class OtherNameValue
{
	public String typeId = "";
	public byte[] value = ByteConstants.EMPTY_BYTES;

	public void decode(StructReader reader, int tag)
	{
		reader.beginConstructed(tag);
		typeId = reader.readObjectId();
		value = reader.readBytes();
		reader.endConstructed();
	}

	public void encode(StructWriter writer, int tag)
	{
		writer.beginConstructed(tag);
		writer.writeObjectId(typeId);
		writer.writeTagged(0xa0, value);
		writer.endConstructed();
	}
}
