/*
 * Performs Diffie-Hellman through the Java cryptography providers. One method creates a key pair
 * for a given prime and generator and returns its raw private and public values. The other
 * rebuilds keys from raw values and derives the shared secret. The provider string picks the
 * implementation, and an empty string means the platform default. Any failure, including a null
 * provider, surfaces as a ProtocolException carrying the cause's message.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class ModExpUtil {

    // Returns the private value x at index 0 and the public value y at index 1.
    public static BigInteger[] generateDhKeyPair(BigInteger generator, BigInteger prime, int bits, String provider) throws ProtocolException {
        try {
            // The third argument is the private value length in bits, the same as the random
            // value of the non-platform path.
            DHParameterSpec spec = new DHParameterSpec(prime, generator, bits);
            KeyPairGenerator generatorInstance;
            // BCFIPS also gets that provider's own DEFAULT random source; the other paths use the
            // generator's default randomness.
            if (provider.equals("BCFIPS")) {
                generatorInstance = KeyPairGenerator.getInstance("DH", "BCFIPS");
                generatorInstance.initialize(spec, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
            } else if (provider.length() > 0) {
                generatorInstance = KeyPairGenerator.getInstance("DH", provider);
                generatorInstance.initialize(spec);
            } else {
                generatorInstance = KeyPairGenerator.getInstance("DH");
                generatorInstance.initialize(spec);
            }

            KeyPair pair = generatorInstance.generateKeyPair();
            BigInteger[] values = new BigInteger[2];
            // The casts rely on a DH generator returning DH key classes; any other type would be
            // caught and wrapped.
            values[0] = ((DHPrivateKey)pair.getPrivate()).getX();
            values[1] = ((DHPublicKey)pair.getPublic()).getY();
            return values;
        } catch (Exception e) {
            throw new ProtocolException(e.getMessage());
        }
    }

    public static byte[] computeSharedSecret(BigInteger publicValue, BigInteger privateValue, BigInteger prime, BigInteger generator, String provider) throws ProtocolException {
        try {
            // Both specs carry the same prime and generator, and one factory rebuilds the peer's
            // public value and the local private value as keys.
            DHPublicKeySpec publicSpec = new DHPublicKeySpec(publicValue, prime, generator);
            DHPrivateKeySpec privateSpec = new DHPrivateKeySpec(privateValue, prime, generator);
            KeyFactory keyFactory;
            KeyAgreement agreement;
            if (provider.length() > 0) {
                keyFactory = KeyFactory.getInstance("DH", provider);
                agreement = KeyAgreement.getInstance("DH", provider);
            } else {
                keyFactory = KeyFactory.getInstance("DH");
                agreement = KeyAgreement.getInstance("DH");
            }

            PublicKey publicKey = keyFactory.generatePublic(publicSpec);
            agreement.init(keyFactory.generatePrivate(privateSpec));
            // true marks this as the last phase, since a two-party agreement needs only one.
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new ProtocolException(e.getMessage());
        }
    }
}
