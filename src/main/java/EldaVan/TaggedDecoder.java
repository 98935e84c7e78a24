/*
 * Base for DER elements with one expected tag. decode checks the tag byte, reads the length with
 * readLength and checks that the value fits the data. It then calls the subclass's decodeContent
 * and accepts the element only when exactly the value was consumed; encode writes the element
 * through a DerWriter. The public fields and end hold the state of the last decode.
 */
package EldaVan;

/**
 * One DER element (X.690) of a given tag, decoded from and encoded to bytes. decode reads the tag
 * and length; the subclass reads the value.
 */
abstract class TaggedDecoder
{
	/** The expected tag. */
	public int tag;

	/** Whether the last decode found the tag and read the value whole. */
	public boolean valid;

	/** The value length of the last decoded element. */
	public int length;

	/** Whether an optional element is written at all. */
	public boolean present = true;

	/** End of the value of the last decoded element. */
	protected int end;

	public void setPresent(boolean present)
	{
		this.present = present;
	}

	public abstract void encode(DerWriter writer) throws ApiException;

	/**
	 * Reads the value that starts at index and returns the index past what was read.
	 */
	protected abstract int decodeContent(byte[] data, int index);

	/**
	 * Decodes the element at index. Returns the index past it, or index itself when the tag
	 * differs or the value was not read whole; valid tells which.
	 */
	public int decode(byte[] data, int index)
	{
		valid = false;
		// A single tag byte is compared, so only tags that fit in one byte can match.
		if (index >= data.length || (data[index] & 0xff) != tag)
		{
			return index;
		}
		int[] pos = { index + 1 };
		length = readLength(data, pos);
		end = pos[0] + length;
		// A length running past the data leaves valid false and returns index unchanged.
		if (end > data.length)
		{
			return index;
		}
		// Example: for bytes 30 03 02 01 05 with tag 0x30, the length is 3, the value starts at 2
		// and end is 5; decode returns 5 only when decodeContent returns 5.
		valid = decodeContent(data, pos[0]) == end;
		return valid ? end : index;
	}

	/**
	 * Skips the children that were not decoded, up to the end of the value.
	 */
	protected int decodeChildren(byte[] data, int index)
	{
		return end;
	}

	/**
	 * Reads a DER length at pos[0] and moves pos[0] past it.
	 */
	static int readLength(byte[] data, int[] pos)
	{
		int first = data[pos[0]++] & 0xff;
		// Short form: a first byte below 0x80 is the length itself.
		if (first < 0x80)
		{
			return first;
		}
		int n = 0;
		// Long form: the low seven bits count the big-endian length bytes that follow; 82 01 2C
		// gives 0x012C, that is 300, and pos moves past all three bytes.
		for (int i = 0; i < (first & 0x7f); i++)
		{
			n = (n << 8) | (data[pos[0]++] & 0xff);
		}
		return n;
	}
}
