/*
 * Adds QUIC variable-length integers to a byte stream, reading and writing them one byte at a time
 * through readByte and writeByte.
 */
package EldaVan;

/**
 * Byte buffer of QUIC packets, with the variable-length integers of RFC 9000, section 16.
 */
class QuicBuffer extends ByteStream
{
	public QuicBuffer()
	{
	}

	public QuicBuffer(byte[] data)
	{
		super(data);
	}

	/**
	 * The two top bits of the first byte give the length: 1, 2, 4 or 8 bytes.
	 */
	public long readVarInt()
	{
		int first = readByte() & 0xff;
		int count = 1 << (first >> 6);
		long value = first & 0x3f;
		for (int i = 1; i < count; i++)
		{
			// Each further byte is appended at the low end, big-endian: 40 40 has prefix 1, so two
			// bytes, value 0 then 0x40, which is 64.
			value = (value << 8) | (readByte() & 0xff);
		}
		return value;
	}

	/**
	 * Writes the shortest form; e.g. 1000 gives 43 E8.
	 */
	public void writeVarInt(long value)
	{
		// Picks the smallest form: 63 fits one byte (3F), while 64 needs two (40 40). Values are
		// taken to lie between 0 and 2^62 - 1.
		int bits = value < 0x40L ? 0 : value < 0x4000L ? 1 : value < 0x40000000L ? 2 : 3;
		int count = 1 << bits;
		for (int i = count - 1; i >= 0; i--)
		{
			int b = (int) (value >> (8 * i)) & 0xff;
			writeByte(i == count - 1 ? b | (bits << 6) : b);
		}
	}
}
