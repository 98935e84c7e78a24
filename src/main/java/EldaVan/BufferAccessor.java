package EldaVan;

// helper for generic buffer access
abstract class BufferAccessor
{

	/**
	 * Writes length bytes of buffer, starting at offset, to an absolute position.
	 */
	abstract public void putBytes(long position, byte[] buffer, int offset, int length);

	abstract public long checksum(byte[] buffer, int offset, int length);
}
