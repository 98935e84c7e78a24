/*
 * Prepares a DES cipher in ECB mode for encryption with one key; init must run before cipher is
 * used.
 */
package EldaVan;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES key schedule of one 8-byte key, held by the JDK's DES cipher.
 */
class KeySchedule
{
	/**
	 * Null until init succeeds. With NoPadding, data given to it must be whole 8-byte blocks.
	 */
	Cipher cipher;

	public void init(byte[] key)
	{
		try
		{
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		}
		catch (Exception ex)
		{
			// Any key the JDK rejects, and a missing DES provider, surface as an ApiException that
			// keeps the original as its cause.
			throw new ApiException(ex, 130, "Invalid DES key: " + ApiException.messageOf(ex));
		}
	}
}
