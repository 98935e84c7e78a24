/*
 * Accumulates UTF-8 text and signs it with a private key. Subclasses map a hash name to a JDK
 * signature algorithm, so one class serves several key types. Call setKey, then update, then sign,
 * then getSignature.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs text with a private key; the hash algorithm is 2 for SHA-256, 3 for SHA-384 and 4 for
 * SHA-512.
 */
abstract class KeySigner
{
	private int hashAlgorithm = 2;
	private PrivateKey key;
	/**
	 * Text is only appended, never cleared, so a second sign covers everything given since the
	 * signer was created.
	 */
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private byte[] signature;

	public void setHashAlgorithm(int hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setKey(PrivateKey key)
	{
		this.key = key;
	}

	public void update(String text)
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		content.write(b, 0, b.length);
	}

	public void sign() throws Exception
	{
		// Codes other than 3 and 4 give SHA256: hashAlgorithm 3 passes "SHA384" to algorithm.
		Signature s = Signature.getInstance(algorithm("SHA" + (hashAlgorithm == 3 ? 384 : hashAlgorithm == 4 ? 512 : 256)));
		s.initSign(key);
		s.update(content.toByteArray());
		signature = s.sign();
	}

	public byte[] getSignature()
	{
		// Null until sign has run.
		return signature;
	}

	/**
	 * Returns the JDK signature algorithm for a hash name such as SHA256.
	 */
	protected abstract String algorithm(String hash);
}
