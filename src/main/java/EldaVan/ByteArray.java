/*
 * Adds count-based helpers on top of DataBuffer's data array and count field.
 */
package EldaVan;

/**
 * A growable byte array.
 */
class ByteArray extends DataBuffer
{
	public int length()
	{
		return count;
	}

	public byte[] getBytes()
	{
		// Returns only the first count bytes, not the unused capacity of the array.
		return copy(0, count);
	}

	public byte byteAt(int index)
	{
		return data[index];
	}

	public void setByteAt(int index, byte value)
	{
		data[index] = value;
	}

	public void clear()
	{
		// Only the count is reset; the array's capacity and old bytes stay.
		count = 0;
	}

	/**
	 * Replaces the content with the given bytes.
	 */
	public void assign(byte[] b)
	{
		setBytes(b, b.length);
	}

	/**
	 * Replaces the content with the first length bytes of b.
	 */
	public void setBytes(byte[] b, int length)
	{
		clear();
		append(b, length);
	}

	public void removeFirst(int length)
	{
		remove(0, length);
	}

	public void appendAll(byte[] b)
	{
		append(b, b.length);
	}

	public void appendArray(ByteArray other)
	{
		// Appends only the bytes the other array uses, up to its count.
		append(other.data, other.count);
	}
}
