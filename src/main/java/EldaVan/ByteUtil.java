/*
 * Static string and byte helpers. Text is converted as UTF-8 in both directions. readInt builds an
 * unsigned big-endian number byte by byte.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;

/**
 * Byte and string helpers of the binary codecs.
 */
class ByteUtil
{
	/**
	 * Returns the characters from start up to, not including, end.
	 */
	public static String substring(String s, int start, int end)
	{
		// Out-of-range indexes throw StringIndexOutOfBoundsException, as String.substring does.
		return s.substring(start, end);
	}

	public static String substring(String s, int start)
	{
		return s.substring(start);
	}

	/**
	 * Null-safe, case-sensitive comparison.
	 */
	public static boolean stringEquals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns the UTF-8 bytes of a string.
	 */
	public static byte[] toBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromUtf8Bytes(byte[] b)
	{
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Reads count bytes at offset as a big-endian unsigned number; e.g. 00 00 01 02 gives 258.
	 */
	public static int readInt(byte[] b, int offset, int count)
	{
		// If the first of four bytes is 0x80 or more, the int comes out negative. With more than
		// four bytes, only the last four remain after the shifts.
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}
}
