/*
 * A big-endian byte buffer that is written and read in one object. Writes append at length and
 * grow the array as needed. Reads advance position and fail with ApiException 446 when they would
 * pass length. The constructor that takes a caller's array wraps it for reading, and the
 * three-argument constructor reads a copied slice. writeUIntAt patches bytes already written, such
 * as a size field filled in after its content.
 */
package EldaVan;

import java.util.Arrays;

/**
 * Growable byte buffer with a read position. Numbers are big-endian. Writes append at the end.
 */
class ByteStream
{
	private byte[] data;

	/** Number of bytes held. */
	public int length;

	/** Read position. */
	public int position;

	public ByteStream()
	{
		this.data = new byte[64];
	}

	/**
	 * Reads the given bytes from their start.
	 */
	public ByteStream(byte[] data)
	{
		// The array is not copied, so setByte changes the caller's array. The first append grows
		// into a new array, because length equals the capacity.
		this.data = data;
		this.length = data.length;
	}

	/**
	 * Reads a copy of count bytes of data from offset; positions count from offset.
	 */
	public ByteStream(byte[] data, int offset, int count)
	{
		// Positions start at zero in the copy, so offset in the source array maps to position 0.
		this(Arrays.copyOfRange(data, offset, offset + count));
	}

	public int available()
	{
		return length - position;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public byte readByte()
	{
		if (position >= length)
		{
			throw new ApiException(446, "Error decoding: unexpected end of data.");
		}
		return data[position++];
	}

	public short readShort()
	{
		// The second byte is masked and the cast keeps 16 bits. For example, FF 01 gives the short
		// -255, and readLength turns that into 65281.
		return (short) ((readByte() << 8) | (readByte() & 0xff));
	}

	/**
	 * Reads a two-byte unsigned length.
	 */
	public int readLength()
	{
		return readShort() & 0xffff;
	}

	public int readInt()
	{
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	public byte[] readBytes(int count)
	{
		// The check comes before the copy, so a short read leaves position unchanged.
		if (count > available())
		{
			throw new ApiException(446, "Error decoding: unexpected end of data.");
		}
		byte[] b = Arrays.copyOfRange(data, position, position + count);
		position += count;
		return b;
	}

	public void writeByte(int value)
	{
		ensure(1);
		// Only the low eight bits of value are kept, so writeShort and writeInt can pass shifted
		// ints unmasked.
		data[length++] = (byte) value;
	}

	public void writeShort(int value)
	{
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeInt(int value)
	{
		writeShort(value >> 16);
		writeShort(value);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int count)
	{
		ensure(count);
		System.arraycopy(b, offset, data, length, count);
		length += count;
	}

	/**
	 * Overwrites four bytes at index with an unsigned 32-bit value.
	 */
	public void writeUIntAt(int index, long value)
	{
		// length is not changed, so toByteArray keeps only the bytes that lie below length.
		for (int i = 0; i < 4; i++)
		{
			data[index + i] = (byte) (value >> (24 - 8 * i));
		}
	}

	public byte getByte(int index)
	{
		return data[index];
	}

	public void setByte(int index, byte value)
	{
		data[index] = value;
	}

	public byte[] copyBytes(int offset, int count)
	{
		return Arrays.copyOfRange(data, offset, offset + count);
	}

	public void clear()
	{
		// The array keeps its capacity, and old bytes stay in it until they are overwritten.
		length = 0;
		position = 0;
	}

	public byte[] toByteArray()
	{
		return Arrays.copyOf(data, length);
	}

	private void ensure(int count)
	{
		if (length + count > data.length)
		{
			// The array doubles, or grows to exactly the size needed if that is larger. For
			// example, capacity 64, length 60 and count 10 gives 128.
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
		}
	}
}
