/*
 * Frames one payload as a type byte, a two-byte length and the bytes, using ByteStream writes.
 */
package EldaVan;

/**
 * Writes typed payloads: one type byte, a two-byte length, then the data.
 */
class BinaryWriter extends ByteStream
{
	public void write(byte[] data, int type)
	{
		writeByte(type);
		writeShort(data.length);
		write(data);
	}
}
