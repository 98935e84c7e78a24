package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

	static final BigInteger GROUP14 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
			+ "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7"
			+ "EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3"
			+ "AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC"
			+ "07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

	@Test
	void diffieHellmanSidesAgreeOnTheSecret() throws Exception {
		BigInteger g = BigInteger.valueOf(2);
		BigInteger[] a = DiffieHellman.generateKeyPair(g, GROUP14, 2048, "");
		BigInteger[] b = DiffieHellman.generateKeyPair(g, GROUP14, 2048, "");
		byte[] s1 = DiffieHellman.computeSharedSecret(b[1], a[0], GROUP14, g, "");
		byte[] s2 = DiffieHellman.computeSharedSecret(a[1], b[0], GROUP14, g, "");
		assertArrayEquals(s1, s2);
		assertEquals(256, s1.length);
		assertThrows(CryptoException.class, () -> DiffieHellman.generateKeyPair(g, GROUP14, 2048, "NoSuchProvider"));
	}

	static JwtSettings settings(String alg) {
		JwtSettings s = new JwtSettings();
		s.signatureAlgorithm = alg;
		s.issuer = "app";
		s.subject = "me";
		s.issuedAt = 1000;
		s.claims.put("b", Boolean.TRUE);
		s.claims.put("a", Integer.valueOf(7));
		return s;
	}

	static String part(String jwt, int i) {
		return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[i]), StandardCharsets.UTF_8);
	}

	@Test
	void hs256AssertionVerifiesWithTheKey() throws Exception {
		JwtSettings s = settings("HS256");
		s.encryptionKey = "secret";
		String jwt = JwtAssertionBuilder.createAssertion(s);
		assertEquals("{\"typ\":\"JWT\",\"alg\":\"HS256\"}", part(jwt, 0));
		assertEquals("{\"iss\":\"app\",\"iat\":1000,\"exp\":4600,\"sub\":\"me\",\"a\":7,\"b\":true}", part(jwt, 1));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] expected = mac.doFinal(jwt.substring(0, jwt.lastIndexOf('.')).getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(expected, Base64.getUrlDecoder().decode(jwt.split("\\.")[2]));
	}

	@Test
	void es256AssertionSignedWithAPemKeyVerifies(@TempDir Path dir) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair pair = gen.generateKeyPair();
		Path pem = dir.resolve("key.pem");
		Files.write(pem, ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		JwtSettings s = settings("ES256");
		s.certType = 6;
		s.cert = pem.toString();
		s.certSubject = "*";
		String jwt = JwtAssertionBuilder.createAssertion(s);
		Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
		v.initVerify(pair.getPublic());
		v.update(jwt.substring(0, jwt.lastIndexOf('.')).getBytes(StandardCharsets.US_ASCII));
		assertTrue(v.verify(Base64.getUrlDecoder().decode(jwt.split("\\.")[2])));
	}

	@Test
	void assertionSettingsAreCheckedBeforeSigning() {
		JwtSettings s = settings("HS256");
		s.encryptionKey = "secret";
		s.issuer = "";
		assertEquals("MissingProperty", assertThrows(ConfigException.class, () -> JwtAssertionBuilder.createAssertion(s)).getErrorCode());
		s.signatureAlgorithm = "PS256";
		assertEquals("InvalidValue", assertThrows(ConfigException.class, () -> JwtAssertionBuilder.createAssertion(s)).getErrorCode());
		JwtSettings rs = settings("RS256");
		rs.certType = 2;
		assertEquals("MissingCertificate", assertThrows(ConfigException.class, () -> JwtAssertionBuilder.createAssertion(rs)).getErrorCode());
	}

	@Test
	void ed25519KeyEncodingIsAcceptedByTheJdk() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] spki = pair.getPublic().getEncoded();
		EdDsaPublicKey key = new EdDsaPublicKey(Arrays.copyOfRange(spki, spki.length - 32, spki.length), new CurveSpec("Ed25519"));
		assertArrayEquals(spki, key.getEncoded());
		assertEquals(pair.getPublic(), KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key.getEncoded())));
	}

	@Test
	void blockTransformEncryptsWholeBlocksInPlace() throws Exception {
		byte[] key = "8bytekey".getBytes(StandardCharsets.US_ASCII);
		byte[] data = "xxABCDEFGHIJKLMNOPyy".getBytes(StandardCharsets.US_ASCII);
		new BlockTransform(key, data, 2, 18).run();
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		assertArrayEquals(des.doFinal("ABCDEFGHIJKLMNOP".getBytes(StandardCharsets.US_ASCII)), Arrays.copyOfRange(data, 2, 18));
		assertEquals("yy", new String(data, 18, 2, StandardCharsets.US_ASCII));
	}

	public static class Csp {
		public HashAlgorithm getHashAlgorithm(String name) {
			return name.equals("SHA-256") ? new HashAlgorithm() { } : null;
		}
	}

	@Test
	void reflectiveProviderCallsTheLoadedProvider() throws Exception {
		ReflectiveCryptoProvider p = new ReflectiveCryptoProvider(Csp.class.getName());
		assertNotNull(p.getHashAlgorithm("SHA-256"));
		CryptoException e = assertThrows(CryptoException.class, () -> p.getSymmetricAlgorithm("AES"));
		assertEquals("Could not create instance of symmetric algorithm \"AES\": Could not call method \"getSymmetricAlgorithm\": method does not exist.", e.getMessage());
	}

	@Test
	void signatureOptionsGoToTheHandlerOrBothParsers() {
		SignatureOptionsParser p = new SignatureOptionsParser(null, null);
		assertEquals("", p.config("UsePSS=true"));
		assertEquals("true", p.config("usepss"));
		p.config("UseCryptoAPI=true");
		p.config("UseTempFile=true");
		assertEquals("true", p.config("UseTempFile"));
		assertEquals("Options: UseCryptoAPI=true", p.describe());
	}

	@Test
	void encryptedDataRoundTripsAndRejectsAWrongKey() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
		EncryptedData enc = new EncryptedData();
		enc.encryptBlock(key, 0, 7, plain, plain.length);
		byte[] packet = enc.getOutput();
		// OpenPGP CFB: the body follows the 18-byte prefix, with the IV resynchronized to bytes 2..17
		Cipher cfb = Cipher.getInstance("AES/CFB/NoPadding");
		cfb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(Arrays.copyOfRange(packet, 2, 18)));
		assertArrayEquals(plain, cfb.doFinal(packet, 18, packet.length - 18));

		EncryptedData dec = new EncryptedData();
		dec.setData(packet);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		dec.readHeaderInto(key, 0, 7, b -> out.write(b, 0, b.length));
		assertArrayEquals(plain, out.toByteArray());
		EncryptedData streamed = new EncryptedData();
		streamed.setInputStream(new java.io.ByteArrayInputStream(packet), packet.length);
		streamed.readHeader(key, 0, 7);
		assertArrayEquals(plain, streamed.getOutput());

		EncryptedData wrong = new EncryptedData();
		wrong.setData(packet);
		assertEquals(130, assertThrows(ApiException.class, () -> wrong.readHeader(new byte[16], 0, 7)).getCode());
	}

	@Test
	void aes256DataHasTheAesBlockPrefix() throws Exception {
		byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);
		EncryptedData enc = new EncryptedData();
		enc.encryptBlock(key, 0, 9, plain, plain.length);
		byte[] packet = enc.getOutput();
		assertEquals(18 + plain.length, packet.length);
		Cipher cfb = Cipher.getInstance("AES/CFB/NoPadding");
		cfb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(Arrays.copyOfRange(packet, 2, 18)));
		assertArrayEquals(plain, cfb.doFinal(packet, 18, packet.length - 18));
	}
}
