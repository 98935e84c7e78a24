/*
 * Wraps the JCA Diffie-Hellman classes using raw BigInteger values instead of key objects.
 * generateKeyPair creates a key pair for a given prime and generator and returns the private and
 * public values. computeSharedSecret rebuilds keys from those values plus the peer's public value
 * and runs a one-phase key agreement. Both turn any failure into a CryptoException carrying the
 * original message.
 */
package EldaVan;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DiffieHellman {

    public static BigInteger [] generateKeyPair(BigInteger generator,BigInteger prime, int keySizeBits, String rngProvider) throws CryptoException {
        try{
            KeyPairGenerator keyGen;
            // The third argument is keySizeBits/8, so 2048 gives 256.
            DHParameterSpec paramSpec = new DHParameterSpec(prime, generator, keySizeBits/8);
            // BCFIPS also supplies the SecureRandom. Another non-empty name selects only the
            // provider, and an empty name uses the default one. A null name throws inside the try
            // and comes out as a CryptoException.
            if (rngProvider.equals("BCFIPS")) {
                keyGen = KeyPairGenerator.getInstance("DH",  "BCFIPS");
                SecureRandom random = SecureRandom.getInstance("DEFAULT", "BCFIPS");
                keyGen.initialize(paramSpec, random);
            }
            else if (rngProvider.length() > 0) {
                keyGen = KeyPairGenerator.getInstance("DH",  rngProvider);
                keyGen.initialize(paramSpec);
            }
            else {
                keyGen = KeyPairGenerator.getInstance("DH");
                keyGen.initialize(paramSpec);
            }

            KeyPair pair = keyGen.generateKeyPair();
            DHPrivateKey priv = (DHPrivateKey)pair.getPrivate();
            DHPublicKey pub   = (DHPublicKey) pair.getPublic();
            // Index 0 holds the private value x, index 1 the public value y.
            BigInteger ret[] = {priv.getX(), pub.getY()};
            return ret;

        } catch(Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    public static byte [] computeSharedSecret(BigInteger publicValue, BigInteger privateValue, BigInteger prime, BigInteger generator, String rngProvider) throws CryptoException {

        try{
            DHPublicKeySpec pubKeySpec   = new DHPublicKeySpec(publicValue, prime, generator);
            DHPrivateKeySpec privKeySpec = new DHPrivateKeySpec(privateValue, prime, generator);
            KeyFactory kf;
            KeyAgreement ka;
            // Unlike generateKeyPair, BCFIPS has no special case here; any non-empty name is used
            // for both the factory and the agreement.
            if (rngProvider.length() > 0) {
                kf = KeyFactory.getInstance("DH", rngProvider);
                ka = KeyAgreement.getInstance("DH",  rngProvider);
            }
            else {
                kf = KeyFactory.getInstance("DH");
                ka = KeyAgreement.getInstance("DH");
            }

            PublicKey pub = kf.generatePublic(pubKeySpec);
            PrivateKey priv = kf.generatePrivate(privKeySpec);
            ka.init(priv);
            ka.doPhase(pub, true);
            return ka.generateSecret();

        } catch(Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }
}
