/*
 * Holds every input of a JWT assertion: signing algorithm, standard and extra claims, lifetime,
 * and either an HMAC key or certificate details. The fields are public and each getter returns the
 * field itself, so the Hashtables it returns are the same objects and changes to them show in the
 * settings.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * What a JWT assertion is built from: the OAuthJWT* connection properties.
 */
public class JwtSettings
{
	/** HS256, HS384, HS512, RS256, RS384, RS512, ES256, ES384 or ES512. */
	public String signatureAlgorithm = "RS256";
	public String issuer = "";
	public String subject = "";
	public String scope = "";
	public String audience = "";
	/** Lifetime in seconds. */
	public int expiration = 3600;
	/** Issue time in seconds since the epoch; 0 takes the current time. */
	public long issuedAt = 0;
	/**
	 * Extra entries for the JWT header.
	 */
	public Hashtable<String, Object> headerClaims = new Hashtable<String, Object>();
	/**
	 * Extra claims added to the payload besides issuer, subject, scope and audience.
	 */
	public Hashtable<String, Object> claims = new Hashtable<String, Object>();
	/** Other settings that override claims, e.g. OAuthJWTIssuedAt; may be null. */
	public Hashtable<String, String> config = null;
	/** The HMAC key. */
	public String encryptionKey = "";
	/** The kind of certificate store; negative when none is given (see CertificateKey). */
	public int certType = -1;
	/**
	 * Certificate store, its password and the subject that picks the certificate, used with
	 * certType.
	 */
	public String cert = "";
	public String certPassword = "";
	public String certSubject = "";

	public String getSignatureAlgorithm() { return signatureAlgorithm; }

	public String getIssuer() { return issuer; }

	public String getSubject() { return subject; }

	public String getScope() { return scope; }

	public String getAudience() { return audience; }

	public int getExpiration() { return expiration; }

	public long getIssuedAt() { return issuedAt; }

	public Hashtable<String, Object> getHeaderClaims() { return headerClaims; }

	public Hashtable<String, Object> getClaims() { return claims; }

	public Hashtable<String, String> getConfig() { return config; }

	public String getEncryptionKey() { return encryptionKey; }

	public int getCertType() { return certType; }

	public String getCert() { return cert; }

	public String getCertPassword() { return certPassword; }

	public String getCertSubject() { return certSubject; }
}
