/*
 * Reads and writes one text element as UTF-8. The constructor fixes the tag, encode wraps value's
 * bytes under it, and decodeContent reads length bytes at index and returns the index after them.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;

/**
 * A UTF8String element, as the user principal name of an otherName.
 */
class ContentDecoder extends TaggedDecoder
{
	public String value = "";

	public ContentDecoder()
	{
		tag = 12;
	}

	@Override
	public void encode(DerWriter writer)
	{
		writer.write(StructWriter.element(tag, value.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		value = new String(data, index, length, StandardCharsets.UTF_8);
		return index + length;
	}
}
