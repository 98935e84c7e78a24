/*
 * Loads one private key into the key field, which getKey returns. A PEM file is Base64-decoded and
 * parsed as PKCS#8, trying RSA and then EC. A PKCS#12 or JKS file is opened with the password,
 * which also unlocks the key entry. Every failure surfaces as ApiException code 270.
 */
package EldaVan;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

/**
 * The private key of a signing certificate, loaded from a store. Store types: 2 a PKCS#12 (PFX)
 * file, 5 a Java key store file, 6 a PEM file with a PKCS#8 private key. In a key store the subject
 * names the entry's alias; "*" takes the first key entry.
 */
class CertificateKey
{
	private PrivateKey key;

	public void loadCertificate(int storeType, String store, String password, String subject)
	{
		try
		{
			if (storeType == 6)
			{
				String pem = new String(Files.readAllBytes(Paths.get(store)), StandardCharsets.US_ASCII);
				// Strips every -----...----- armour marker and lets the MIME decoder skip the line
				// breaks left in the Base64 body.
				byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
				key = readPkcs8(der);
				return;
			}
			if (storeType != 2 && storeType != 5)
			{
				throw new ApiException(270, "Unsupported certificate store type " + storeType + ".");
			}
			KeyStore ks = KeyStore.getInstance(storeType == 2 ? "PKCS12" : "JKS");
			// The same characters open the store and unlock the key.
			char[] pass = password.toCharArray();
			InputStream in = new FileInputStream(store);
			try
			{
				ks.load(in, pass);
			}
			finally
			{
				in.close();
			}
			// The first key entry in the store's alias order wins, and matching ignores case.
			// Entries that hold only a certificate are skipped.
			for (String alias : Collections.list(ks.aliases()))
			{
				if (ks.isKeyEntry(alias) && ("*".equals(subject) || alias.equalsIgnoreCase(subject)))
				{
					Key k = ks.getKey(alias, pass);
					key = (PrivateKey) k;
					return;
				}
			}
			throw new ApiException(270, "No certificate with the subject '" + subject + "' was found.");
		}
		catch (ApiException ex)
		{
			// Rethrown unchanged so the code-270 messages above keep their text instead of being
			// wrapped again below.
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other failure, such as an unreadable file, bad password or bad key data, is
			// wrapped with its cause and message.
			throw new ApiException(ex, 270, "Could not load the certificate: " + StringUtils.exceptionMessage(ex));
		}
	}

	/**
	 * Loads as loadCertificate does; the options name the security API, and the JDK's is used.
	 */
	public void loadCertificateWithOptions(int storeType, String store, String password, String subject, String options)
	{
		loadCertificate(storeType, store, password, subject);
	}

	public PrivateKey getKey()
	{
		return key;
	}

	private static PrivateKey readPkcs8(byte[] der) throws Exception
	{
		try
		{
			// RSA is tried first. Key data that is not RSA raises InvalidKeySpecException, and the
			// EC attempt then either succeeds or throws, which loadCertificate wraps.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		catch (java.security.spec.InvalidKeySpecException ex)
		{
			return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
	}
}
