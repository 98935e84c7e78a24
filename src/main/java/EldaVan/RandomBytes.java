/*
 * Supplies random bytes from one shared SecureRandom, and streams bytes through cipher feedback
 * built on one block cipher. Each instance keeps its register and keystream position between
 * calls, so data can arrive in pieces of any size. The direction is fixed by the constructor flag,
 * since decrypt just calls encrypt.
 */
package EldaVan;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Secure random bytes, and the CFB cipher that data items run their bytes through: full-block
 * cipher feedback over a block cipher in ECB mode, which takes any number of bytes at a time.
 */
class RandomBytes
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Cipher block;
	private final boolean decrypting;
	private final byte[] register;
	private byte[] keyStream;
	private int used;

	/**
	 * @param block a block cipher in ECB mode, initialized to encrypt
	 * @param iv the initial feedback register, one block long
	 */
	RandomBytes(Cipher block, byte[] iv, boolean decrypting)
	{
		this.block = block;
		this.decrypting = decrypting;
		// The IV is cloned, so the feedback never changes the caller's array.
		this.register = iv.clone();
		// Starting used at the block length forces a keystream block to be made before the first
		// byte.
		this.used = register.length;
	}

	public static byte[] generate(int count)
	{
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		return b;
	}

	/**
	 * Runs length bytes through the cipher; every byte is processed at once, so last changes
	 * nothing.
	 */
	public byte[] encrypt(byte[] data, int offset, int length, boolean last) throws Exception
	{
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++)
		{
			if (used == register.length)
			{
				keyStream = block.doFinal(register);
				used = 0;
			}
			out[i] = (byte) (data[offset + i] ^ keyStream[used]);
			// The ciphertext byte goes back into the register: the output when encrypting, the
			// input when decrypting. After 16 bytes with a 16-byte block, the register holds that
			// ciphertext block.
			register[used++] = decrypting ? data[offset + i] : out[i];
		}
		return out;
	}

	public byte[] decrypt(byte[] data, int offset, int length, boolean last) throws Exception
	{
		return encrypt(data, offset, length, last);
	}
}
