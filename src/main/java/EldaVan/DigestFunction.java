/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and returns the digest as hex
 * or Base64.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Computes a message digest of a value.
 */
public class DigestFunction extends FunctionBase implements ValueFunction  {

	@Override
	public String apply(String value, String[] stringList) throws ConfigException {
		// The list holds the algorithm, then the hex flag digest2 reads.
		return digest2(value, java.util.Arrays.copyOfRange(stringList, Math.min(1, stringList.length), stringList.length), stringList.length > 0 ? stringList[0] : null);
	}

	/**
	 * encoding names the digest algorithm; a null or empty one is rejected before hashing.
	 */
	public String digest2(String str, String hashType[], String encoding) throws ConfigException {
		if(StringUtils.isNullOrEmpty(encoding)) {
			throw new ConfigException(StringUtils.nameOf(this), "An algorithm must be provided ");
		}
		try {
			byte digestArray[] = MessageDigest.getInstance(encoding).digest(str.getBytes(StandardCharsets.UTF_8));

			// Hex by default. A first flag that reads as false, e.g. ["false"], gives Base64, and
			// an empty array keeps hex.
			if (hashType.length > 0 && !StringUtils.toBoolean(hashType[0], true)) {
				return StringUtils.toBase64(digestArray);
			} else {
				return StringUtils.toHex(digestArray);
			}

		} catch(Exception e) {
			// An unknown algorithm name surfaces here as a ConfigException.
			throw new ConfigException(StringUtils.nameOf(this), e.getMessage());
		}
	}
}
