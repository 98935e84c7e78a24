/*
 * Signs with RSA through KeySigner, giving it the key of a certificate loaded from a store.
 */
package EldaVan;

/**
 * RSA PKCS#1 v1.5 signatures with the key of a signing certificate.
 */
class RsaSigner extends KeySigner
{
	/**
	 * @param listener receives the signer's events; may be null
	 * @param owner the object the events are reported for
	 */
	public RsaSigner(Object listener, Object owner)
	{
	}

	public void loadCertificate(int storeType, String store, String password, String subject)
	{
		// A new CertificateKey is made on each call; after it loads the certificate, its key is
		// handed to setKey.
		CertificateKey certificate = new CertificateKey();
		certificate.loadCertificate(storeType, store, password, subject);
		setKey(certificate.getKey());
	}

	public void loadCertificateWithOptions(int storeType, String store, String password, String subject, String options)
	{
		loadCertificate(storeType, store, password, subject);
	}

	@Override
	protected String algorithm(String hash)
	{
		// Builds the Java signature algorithm name from the hash name: SHA256 gives SHA256withRSA.
		return hash + "withRSA";
	}
}
