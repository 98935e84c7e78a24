/*
 * A growable byte array used as a queue: append adds at the end, copy reads by offset, remove
 * drops bytes.
 */
package EldaVan;

import java.util.Arrays;

/**
 * Receive buffer: bytes are appended as they arrive and removed from the front once parsed.
 */
class DataBuffer
{
	protected byte[] data = new byte[64];
	protected int count;

	public int size()
	{
		return count;
	}

	public void append(byte[] b, int length)
	{
		if (count + length > data.length)
		{
			// Grows to double the capacity, or to exactly what is needed if that is more: with 64
			// bytes and 60 in use, appending 10 grows it to 128.
			data = Arrays.copyOf(data, Math.max(data.length * 2, count + length));
		}
		System.arraycopy(b, 0, data, count, length);
		count += length;
	}

	public void append(byte[] b)
	{
		append(b, b.length);
	}

	/**
	 * Returns a copy of length bytes from offset.
	 */
	public byte[] copy(int offset, int length)
	{
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Removes length bytes from offset; later bytes move up.
	 */
	public void remove(int offset, int length)
	{
		// offset + length must not pass count. With count 10, remove(0, 4) shifts bytes 4 to 9
		// down to 0 to 5 and leaves count at 6.
		System.arraycopy(data, offset + length, data, offset, count - offset - length);
		count -= length;
	}

	/**
	 * Compares two byte arrays by content; two nulls are the same.
	 */
	public static boolean sameBytes(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}
}
