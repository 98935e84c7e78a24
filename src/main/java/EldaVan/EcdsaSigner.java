/*
 * Names the Java signature algorithm for a hash: SHA256 gives SHA256withECDSAinP1363Format, which
 * signs in the fixed-length form instead of DER.
 */
package EldaVan;

/**
 * ECDSA signatures in the fixed-length r || s form that JWS uses (RFC 7518, section 3.4).
 */
class EcdsaSigner extends KeySigner
{
	@Override
	protected String algorithm(String hash)
	{
		return hash + "withECDSAinP1363Format";
	}
}
