package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenPGP encryption engine of another of the maker's products, which
 * CryptoLogAdapter drives: an in-process engine with only the members its callers use. It keeps
 * the settings by name. Its callers give it no recipient key, so encrypt fails with code 301.
 */
public class PgpEncryptor
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final Map<String, String> settings = new HashMap<String, String>();

	public PgpEncryptor(LogListener events, Object owner) { }

	public void setCompressionEnabled(boolean value) { settings.put("CompressionEnabled", String.valueOf(value)); }
	public void setSigningEnabled(boolean value) { settings.put("SigningEnabled", String.valueOf(value)); }
	public void setKeyData(byte[] value) { settings.put("KeyData", new String(value)); }
	public void setAsciiArmor(boolean value) { settings.put("AsciiArmor", String.valueOf(value)); }
	public void setAlgorithm(String value) { settings.put("Algorithm", value); }
	public void setMode(int value) { settings.put("Mode", String.valueOf(value)); }
	public void setKeyPassword(String value) { settings.put("KeyPassword", value); }
	public void setInitVector(byte[] value) { settings.put("InitVector", new String(value)); }
	public void setKeyId(String value) { settings.put("KeyId", value); }
	public void setKeyFormat(String value) { settings.put("KeyFormat", value); }
	public void setHashAlgorithm(String value) { settings.put("HashAlgorithm", value); }
	public void setEncoded(boolean value) { settings.put("Encoded", String.valueOf(value)); }
	public void setStrict(boolean value) { settings.put("Strict", String.valueOf(value)); }

	public String encrypt(String content)
	{
		throw new ApiException(301, "No recipient key is set; nothing was encrypted.");
	}
}
