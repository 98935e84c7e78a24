/*
 * Reads and writes a DER OBJECT IDENTIFIER element (universal tag 6), keeping its value as dotted
 * text in oid.
 */
package EldaVan;

/**
 * An OBJECT IDENTIFIER element.
 */
class AbstractBridge extends TaggedDecoder
{
	/** Dotted form, e.g. 1.3.6.1.4.1.311.20.2.3. */
	public String oid = "";

	public AbstractBridge()
	{
		tag = 6;
	}

	@Override
	public void encode(DerWriter writer)
	{
		writer.write(StructWriter.element(tag, StructWriter.encodeOid(oid)));
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		// The content is the length bytes after index, and the returned index points just past
		// them.
		oid = StructReader.decodeOid(java.util.Arrays.copyOfRange(data, index, index + length));
		return index + length;
	}
}
