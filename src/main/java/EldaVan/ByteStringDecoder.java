/*
 * Holds the content of a tag-4 element. encode emits the tag and value through
 * StructWriter.element. decodeContent copies the inherited length in bytes from index and returns
 * the index just after them.
 */
package EldaVan;

import java.util.Arrays;

/**
 * An OCTET STRING element.
 */
class ByteStringDecoder extends TaggedDecoder
{
	public byte[] value = ByteConstants.EMPTY_BYTES;

	public ByteStringDecoder()
	{
		tag = 4;
	}

	@Override
	public void encode(DerWriter writer)
	{
		writer.write(StructWriter.element(tag, value));
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		value = Arrays.copyOfRange(data, index, index + length);
		return index + length;
	}
}
