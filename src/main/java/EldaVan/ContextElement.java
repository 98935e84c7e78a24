/*
 * Holds a context tag and its raw bytes; value starts empty, not null, before decode.
 */
package EldaVan;

/**
 * A context-tagged element whose value is kept as read.
 */
class ContextElement
{
	public int tag;
	public byte[] value = ByteConstants.EMPTY_BYTES;

	public void decode(StructReader reader, int tag)
	{
		this.tag = tag;
		this.value = reader.readBytes();
	}
}
