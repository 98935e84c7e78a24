/*
 * Builds DER output in nested buffers, where out is always the buffer of the innermost open
 * element. beginConstructed pushes the current buffer with the tag and starts an empty one.
 * endConstructed pops it and writes the finished content into the outer buffer as one element, so
 * the length is known when the header is written. Every write goes through writeTagged and
 * element, which put tag, length and value together. toByteArray returns the current buffer, which
 * holds the top-level output only once every begin has its end.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes DER-encoded ASN.1 (X.690). A constructed element is opened with beginSequence or
 * beginConstructed, filled, and written with its length by the matching end call.
 */
class StructWriter
{
	/**
	 * Replaced on each begin and restored on each end.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Outer buffer and tag of each open element, innermost first.
	 */
	private final Deque<Object[]> open = new ArrayDeque<Object[]>();

	public void beginSequence()
	{
		beginConstructed(0x30);
	}

	public void endSequence()
	{
		endConstructed();
	}

	public void beginConstructed(int tag)
	{
		// The outer buffer is kept so endConstructed can append the finished element to it.
		open.push(new Object[] { out, tag });
		out = new ByteArrayOutputStream();
	}

	public void endConstructed()
	{
		Object[] outer = open.pop();
		byte[] content = out.toByteArray();
		out = (ByteArrayOutputStream) outer[0];
		// The whole content is now known, so its length can be written in front of it.
		writeTagged((Integer) outer[1], content);
	}

	/**
	 * Writes one element with the given tag and value.
	 */
	public void writeTagged(int tag, byte[] value)
	{
		byte[] b = element(tag, value);
		out.write(b, 0, b.length);
	}

	/**
	 * Writes an object identifier under the given tag, as registeredID does with [8].
	 */
	public void writeTagged(int tag, String oid)
	{
		writeTagged(tag, encodeOid(oid));
	}

	public void writeObjectId(String oid)
	{
		writeTagged(6, oid);
	}

	/**
	 * Writes an OCTET STRING.
	 */
	public void writeBytes(byte[] value)
	{
		writeTagged(4, value);
	}

	public void writeOctetString(String value)
	{
		// Latin-1 keeps each char below 256 as one byte, as StructReader.readString reads it back.
		writeString(4, value, StandardCharsets.ISO_8859_1);
	}

	public void writeUtf8String(String value)
	{
		writeString(12, value, StandardCharsets.UTF_8);
	}

	public void writePrintableString(String value)
	{
		// getBytes turns characters outside ASCII into '?'; isPrintable checks the narrower
		// PrintableString set.
		writeString(19, value, StandardCharsets.US_ASCII);
	}

	public void writeTeletexString(String value)
	{
		writeString(20, value, StandardCharsets.ISO_8859_1);
	}

	public void writeIa5String(String value)
	{
		writeString(22, value, StandardCharsets.US_ASCII);
	}

	public void writeBmpString(String value)
	{
		// UTF-16BE gives two bytes per char, as readBmpString reads them back.
		writeString(30, value, StandardCharsets.UTF_16BE);
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}

	/**
	 * Tells whether every character may stand in a PrintableString: letters, digits, blank and
	 * '()+,-./:=?.
	 */
	public static boolean isPrintable(String value)
	{
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || " '()+,-./:=?".indexOf(c) >= 0))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the DER element of a tag and value; lengths past 127 take the long form.
	 */
	public static byte[] element(int tag, byte[] value)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(tag);
		int n = value.length;
		if (n < 0x80)
		{
			b.write(n);
		}
		else
		{
			// Fewest length bytes that hold n: n = 300 (0x012C) gives 2 and the header 82 01 2C,
			// while lengths up to 127 use the single short-form byte.
			int bytes = n > 0xffffff ? 4 : n > 0xffff ? 3 : n > 0xff ? 2 : 1;
			b.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--)
			{
				// write keeps the low 8 bits, so this emits n big-endian, one byte at a time.
				b.write(n >> (8 * i));
			}
		}
		b.write(value, 0, n);
		return b.toByteArray();
	}

	/**
	 * The octets of an IP address as StructReader.readIpAddress reads them back; e.g. 10.0.0.1 gives
	 * 0A 00 00 01. A dotted address is parsed here, one with colons by InetAddress (no lookup).
	 */
	public static byte[] encodeIpAddress(String address)
	{
		try
		{
			if (address.indexOf(':') >= 0)
			{
				// getAddress gives the raw octets, 16 for an IPv6 literal.
				return InetAddress.getByName(address).getAddress();
			}
			String[] parts = address.split("\\.");
			byte[] b = new byte[parts.length];
			for (int i = 0; i < b.length; i++)
			{
				// The cast keeps the low 8 bits, so 192 becomes the byte C0.
				b[i] = (byte) Integer.parseInt(parts[i]);
			}
			return b;
		}
		catch (Exception e)
		{
			// Any failure while parsing, such as a non-numeric part, becomes the same error with
			// code 445.
			throw new ApiException(445, "Error encoding: invalid IP address '" + address + "'.");
		}
	}

	/**
	 * Encodes a dotted object identifier; e.g. 2.5.4.3 gives 55 04 03.
	 */
	public static byte[] encodeOid(String oid)
	{
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Starts at the second arc because the first is folded into it: 2.5 gives 5 + 2*40 = 85,
		// the single byte 55. A one-arc string gives no bytes.
		for (int i = 1; i < arcs.length; i++)
		{
			BigInteger v = new BigInteger(arcs[i]);
			if (i == 1)
			{
				v = v.add(BigInteger.valueOf(Long.parseLong(arcs[0]) * 40));
			}
			// Number of 7-bit groups, at least one so that 0 is written as 00; 840 has 10 bits and
			// needs 2 groups.
			int groups = Math.max(1, (v.bitLength() + 6) / 7);
			for (int g = groups - 1; g >= 0; g--)
			{
				int bits = v.shiftRight(7 * g).intValue() & 0x7f;
				// Every group but the last carries the high bit, so 840 gives 86 48, which
				// decodeOid reads back.
				b.write(g > 0 ? bits | 0x80 : bits);
			}
		}
		return b.toByteArray();
	}

	private void writeString(int tag, String value, Charset charset)
	{
		writeTagged(tag, value.getBytes(charset));
	}
}
