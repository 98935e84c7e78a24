/*
 * Accumulates UTF-8 text through update calls, then compute runs the chosen HMAC over everything
 * gathered so far. The key, the algorithm and the output encoding must be set before compute, and
 * getResult stays null until compute has run.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC of text: algorithm 13 is HMAC-SHA256, 14 HMAC-SHA384, 15 HMAC-SHA512. The result is base64
 * text unless output encoding is off.
 */
class HmacSigner
{
	private int algorithm = 13;
	private boolean encodeOutput = true;
	private byte[] key;
	/**
	 * Nothing clears this buffer, so every update since the signer was created goes into each
	 * compute.
	 */
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private byte[] result;

	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setEncodeOutput(boolean encodeOutput)
	{
		this.encodeOutput = encodeOutput;
	}

	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public void update(String text)
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		content.write(b, 0, b.length);
	}

	public void compute() throws Exception
	{
		// Algorithm 14 gives HmacSHA384 and 15 gives HmacSHA512; 13 or any other value falls back
		// to HmacSHA256.
		String name = "HmacSHA" + (algorithm == 14 ? 384 : algorithm == 15 ? 512 : 256);
		Mac mac = Mac.getInstance(name);
		mac.init(new SecretKeySpec(key, name));
		byte[] raw = mac.doFinal(content.toByteArray());
		// Base64.getEncoder().encode returns the bytes of the base64 text, not a String.
		result = encodeOutput ? Base64.getEncoder().encode(raw) : raw;
	}

	public byte[] getResult()
	{
		return result;
	}
}
