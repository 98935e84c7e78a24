/*
 * Walks a byte array of DER elements with a cursor (pos) that never goes past end, the limit of
 * the innermost entered element. readHeader stores the tag and a pending content length. The next
 * value read uses that length and resets it to -1; a read call with no pending header reads its
 * own. beginConstructed pushes the element's start and the outer limit on a stack and narrows end
 * to the element's value. endConstructed jumps to that limit and restores the outer one, so the
 * two calls must pair. Header reads and the length check use end as their limit, so a length
 * running past the entered element is rejected.
 */
package EldaVan;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Reads DER-encoded ASN.1 (X.690) element by element. A value can be read whole, or after
 * readHeader has read its tag and length. Constructed elements are entered with beginSequence or
 * beginConstructed and left with the matching end call, which skips what was not read.
 */
class StructReader
{
	private final byte[] data;
	/**
	 * Cursor: index of the next unread byte.
	 */
	private int pos;
	/**
	 * Limit of the readable bytes: data.length at top level, or the end of the innermost entered
	 * element's value.
	 */
	private int end;
	/** Start and end of each entered element, innermost first. */
	private final Deque<int[]> open = new ArrayDeque<int[]>();
	private int tag;
	/**
	 * Length of a value whose header has been read but whose value has not; -1 means no header is
	 * pending, so the next read call reads one.
	 */
	private int contentLength = -1;
	/**
	 * Set by markPosition; getMarkedBytes returns data from here up to pos.
	 */
	private int mark;

	public StructReader(byte[] data)
	{
		this.data = data;
		this.end = data.length;
	}

	public boolean hasMore()
	{
		return pos < end;
	}

	/**
	 * Returns the tag of the next element without reading it.
	 */
	public int peekTag()
	{
		if (!hasMore())
		{
			throw new ApiException(446, "Error decoding: unexpected end of data.");
		}
		// & 0xff turns the signed byte into 0..255, e.g. 0xA0 gives 160 rather than -96.
		return data[pos] & 0xff;
	}

	/**
	 * Reads the tag and length of the next element; the value is read by the next read call.
	 */
	public void readHeader()
	{
		tag = peekTag();
		pos++;
		int first = next();
		// Short form: a length byte below 0x80 is the length itself, e.g. 02 01 05 gives tag 2 and
		// length 1. Long form: the low 7 bits count the big-endian length bytes that follow, e.g.
		// 04 82 01 2C gives length 0x012C = 300.
		if (first < 0x80)
		{
			contentLength = first;
		}
		else
		{
			contentLength = 0;
			for (int i = 0; i < (first & 0x7f); i++)
			{
				contentLength = (contentLength << 8) | next();
			}
		}
		// Rejects a length that would read past the innermost entered element (or the data) before
		// any value bytes are copied.
		if (contentLength > end - pos)
		{
			throw new ApiException(446, "Error decoding: length " + contentLength + " runs past the data.");
		}
	}

	/**
	 * Returns the tag read by the last readHeader.
	 */
	public int getTag()
	{
		return tag;
	}

	public void beginSequence()
	{
		beginConstructed(0x30);
	}

	public void endSequence()
	{
		endConstructed();
	}

	/**
	 * Enters the next element, which must have the given tag; reads go on inside its value.
	 */
	public void beginConstructed(int expected)
	{
		// The start is taken before the header, so getEncoded can return the tag and length too.
		int start = pos;
		readHeader();
		int length = contentLength;
		// Clearing the pending length keeps the next readBytes from taking this element's length
		// for its first child.
		contentLength = -1;
		if (tag != expected)
		{
			throw new ApiException(446, "Error decoding: expected tag " + expected + " but found " + tag + ".");
		}
		// Saves the start and the outer limit; endConstructed restores the limit.
		open.push(new int[] { start, end });
		end = pos + length;
	}

	/**
	 * Leaves the innermost entered element, skipping what was not read.
	 */
	public void endConstructed()
	{
		// Jumps past any unread children, so a caller may read just the fields it needs.
		pos = end;
		end = open.pop()[1];
	}

	/**
	 * Returns the whole encoding of the innermost entered element.
	 */
	public byte[] getEncoded()
	{
		return Arrays.copyOfRange(data, open.peek()[0], end);
	}

	public void markPosition()
	{
		mark = pos;
	}

	/**
	 * Returns the bytes read since markPosition.
	 */
	public byte[] getMarkedBytes()
	{
		return Arrays.copyOfRange(data, mark, pos);
	}

	/**
	 * Returns the next element whole: tag, length and value.
	 */
	public byte[] readElement()
	{
		int start = pos;
		// start is taken here, so a header already read by readHeader is not part of the returned
		// bytes.
		readBytes();
		return Arrays.copyOfRange(data, start, pos);
	}

	/**
	 * Returns the rest of the innermost entered element.
	 */
	public byte[] readRemainingBytes()
	{
		byte[] b = Arrays.copyOfRange(data, pos, end);
		pos = end;
		return b;
	}

	/**
	 * Returns the value of the next element, whatever its tag.
	 */
	public byte[] readBytes()
	{
		if (contentLength < 0)
		{
			readHeader();
		}
		// Copies from pos; readHeader has already checked the range against end.
		byte[] b = Arrays.copyOfRange(data, pos, pos + contentLength);
		pos += contentLength;
		// Back to -1, so the next read fetches a fresh header.
		contentLength = -1;
		return b;
	}

	public String readObjectId()
	{
		return decodeOid(readBytes());
	}

	public BigInteger readInteger()
	{
		// BigInteger reads the bytes as big-endian two's complement, as DER stores INTEGER: 00 FF
		// gives 255, FF gives -1.
		return new BigInteger(readBytes());
	}

	/**
	 * Reads a value of single-byte characters: PrintableString, OCTET STRING, time values.
	 */
	public String readString()
	{
		return new String(readBytes(), StandardCharsets.ISO_8859_1);
	}

	public String readIA5String()
	{
		return new String(readBytes(), StandardCharsets.US_ASCII);
	}

	/**
	 * Reads a TeletexString; its characters are taken as Latin-1.
	 */
	public String readTeletexString()
	{
		return readString();
	}

	public String readUtf8String()
	{
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	public String readBmpString()
	{
		return new String(readBytes(), StandardCharsets.UTF_16BE);
	}

	/**
	 * Reads an iPAddress of 4 or 16 octets as text; e.g. C0 A8 00 01 gives 192.168.0.1.
	 */
	public String readIpAddress()
	{
		byte[] b = readBytes();
		StringBuilder sb = new StringBuilder();
		// Four octets step by one and print decimal bytes joined by '.'. Any other length steps by
		// two and prints hex 16-bit groups joined by ':'.
		for (int i = 0; i < b.length; i += b.length == 4 ? 1 : 2)
		{
			if (i > 0)
			{
				sb.append(b.length == 4 ? '.' : ':');
			}
			sb.append(b.length == 4 ? String.valueOf(b[i] & 0xff) : Integer.toHexString(ByteUtil.readInt(b, i, 2)));
		}
		return sb.toString();
	}

	/**
	 * Decodes the value of an OBJECT IDENTIFIER; e.g. 55 04 03 gives 2.5.4.3.
	 */
	public static String decodeOid(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < b.length; i++)
		{
			// Each byte adds its low 7 bits, and a set high bit means the arc goes on in the next
			// byte, e.g. 86 48 gives 6*128 + 72 = 840.
			value = value.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7f));
			if ((b[i] & 0x80) == 0)
			{
				if (sb.length() == 0)
				{
					// The first value packs the first two arcs as X*40+Y with X at most 2. So 0x55
					// = 85 gives 2.5, and 180 gives 2.100 because X is capped at 2 and Y takes the
					// rest.
					int first = Math.min(value.intValue() / 40, 2);
					sb.append(first).append('.').append(value.subtract(BigInteger.valueOf(first * 40L)));
				}
				else
				{
					sb.append('.').append(value);
				}
				value = BigInteger.ZERO;
			}
		}
		return sb.toString();
	}

	private int next()
	{
		// Bounded by end, so a header is never read from bytes past the entered element.
		if (pos >= end)
		{
			throw new ApiException(446, "Error decoding: unexpected end of data.");
		}
		return data[pos++] & 0xff;
	}
}
