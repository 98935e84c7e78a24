/*
 * Helpers for the symmetric encryption of OpenPGP data items. They check that the algorithm id,
 * key length, mode and padding are supported, build an AES cipher for the key, and map error codes
 * to messages. Every unsupported setting fails with code 131, whether getKeyBits or createCipher
 * rejects it.
 */
package EldaVan;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the OpenPGP data items. Algorithms are OpenPGP symmetric algorithm ids (RFC 4880,
 * section 9.2): 7 AES-128, 8 AES-192, 9 AES-256.
 */
class CryptoUtil
{
	/**
	 * The cipher's block size in bits, which its callers take as the block size: 128 for each AES
	 * id. The key sizes differ (128 + (algorithm - 7) * 64 bits).
	 */
	public static int getKeyBits(int algorithm)
	{
		if (algorithm < 7 || algorithm > 9)
		{
			throw new ApiException(131, "Unsupported symmetric algorithm " + algorithm + ".");
		}
		return 128;
	}

	/**
	 * Creates the cipher of an algorithm. Mode 4 is CFB and padding 1 none, the only ones
	 * supported.
	 */
	public static RandomBytes createCipher(int algorithm, byte[] key, byte[] iv, boolean decrypting, int mode, int padding) throws Exception
	{
		// The key must be exactly 128 + (id - 7) * 64 bits, so id 8 needs a 24-byte key and id 9 a
		// 32-byte key. The mode and padding are tested first, so a bad mode fails before the id is
		// ever looked at.
		if (mode != 4 || padding != 1 || getKeyBits(algorithm) + (algorithm - 7) * 64 != key.length * 8)
		{
			throw new ApiException(131, "Unsupported cipher settings.");
		}
		Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
		// The cipher is set up to encrypt even when decrypting, because CFB runs the block cipher
		// forward in both directions; the direction is passed to RandomBytes instead.
		block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new RandomBytes(block, iv, decrypting);
	}

	public static String getErrorText(int code)
	{
		switch (code)
		{
			case 113:
				return "No output data.";
			case 123:
				return "Error encrypting or decrypting the data.";
			case 130:
				return "Unable to decrypt the data: the key is invalid.";
			default:
				return "Error " + code + ".";
		}
	}

	public static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	/**
	 * Appends count random bytes.
	 */
	public static void fillRandom(ByteArray target, int count)
	{
		target.appendAll(RandomBytes.generate(count));
	}

	public static void appendHex(byte[] data, int length, StringBuilder text)
	{
		// Only the first length bytes are written; a length past the end of the array pads with
		// zero bytes, as Arrays.copyOf does.
		text.append(StringUtils.toHex(java.util.Arrays.copyOf(data, length)));
	}
}
