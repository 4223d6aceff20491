/*
 * Maps algorithm names to algorithm objects for five families: asymmetric, hash, keyed hash,
 * random and symmetric. The constructor fills one name list per family, and the getters hand those
 * same lists out to callers. Each create method lowercases the requested name, walks an if-else
 * chain of accepted spellings and returns a new instance on the first match, or throws
 * ProtocolException naming the request. The lists and the factories are kept separately, so a
 * factory may accept spellings that its list does not carry.
 */
package SelveVik;

import java.util.List;
import java.util.Vector;

class DefaultCryptoProvider extends CryptoProviderBase {
    /**
     * Filled only by the constructor; the getters return this very Vector rather than a copy, so
     * anything a caller adds or removes shows up for every later caller of the same provider.
     */
    private List asymmetricNames = new Vector();
    private List hashNames = new Vector();
    private List keyedHashNames = new Vector();
    private List randomNames = new Vector();
    private List symmetricNames = new Vector();

    /**
     * Insertion order is kept, so each list reports its names in the order added here; for
     * example, listAsymmetricAlgorithms returns rsa first and eddsa last.
     */
    public DefaultCryptoProvider() {
        // Asymmetric algorithms.
        asymmetricNames.add("rsa");
        asymmetricNames.add("dsa");
        asymmetricNames.add("elgamal");
        asymmetricNames.add("ecdsa");
        asymmetricNames.add("eddsa");

        // Hash algorithms.
        hashNames.add("sha1");
        // Both the plain and the dashed spellings are listed; createHash accepts either form for
        // each of these SHA-2 sizes.
        hashNames.add("sha256");
        hashNames.add("sha-256");
        hashNames.add("sha384");
        hashNames.add("sha-384");
        hashNames.add("sha512");
        hashNames.add("sha-512");
        hashNames.add("sha224");
        hashNames.add("sha-224");

        hashNames.add("md2");
        hashNames.add("md4");
        hashNames.add("md5");
        hashNames.add("md5sha1");

        // Keyed hash algorithms.
        keyedHashNames.add("hmacsha1");
        // Keyed hash names are listed without hyphens, the same form createKeyedHash compares
        // against after stripping them.
        keyedHashNames.add("hmacsha256");
        keyedHashNames.add("hmacmd5");
        keyedHashNames.add("hmacsha224");
        keyedHashNames.add("hmacsha384");
        keyedHashNames.add("hmacsha512");
        keyedHashNames.add("hmacripemd160");
        keyedHashNames.add("umac");

        // Random algorithms.
        randomNames.add("rng");
        // The name rc4 is also accepted by createSymmetric, which returns a different type for it,
        // so the same string yields different objects depending on which factory is called.
        randomNames.add("rc4");
        randomNames.add("hash_drbg");

        // Symmetric algorithms.
        symmetricNames.add("aes");
        // "aesgcm" is advertised here, and createSymmetric accepts it as well as "aes-gcm".
        symmetricNames.add("aesgcm");
        // 3des and tripledes are two spellings of one cipher; createSymmetric sends both to
        // TripleDesEngine.
        symmetricNames.add("3des");
        symmetricNames.add("tripledes");
        symmetricNames.add("des");
        symmetricNames.add("cast5");
        symmetricNames.add("cast128");
        symmetricNames.add("blowfish");
        symmetricNames.add("arcfour");
        symmetricNames.add("chacha20-poly1305");
        // chacha20-poly1305 and aes-ccm are authenticated modes that createSymmetric builds,
        // alongside aesgcm above.
        symmetricNames.add("aes-ccm");
    }

    /** @return the provider name. */
    @Override
    public String getName() {
        return "Acme Default Crypto Provider";
    }

    /**
     * @return the list of names of asymmetric algorithms supported by the
     *         provider.
     */
    @Override
    public List listAsymmetricAlgorithms() {
        return asymmetricNames;
    }

    /**
     * @return the list of names of hash algorithms supported by the provider.
     */
    public List getHashNames() {
        return hashNames;
    }

    /**
     * @return the list of names of keyed hash algorithms supported by the
     *         provider.
     */
    public List getKeyedHashNames() {
        return keyedHashNames;
    }

    /**
     * @return the list of names of symmetric algorithms supported by the
     *         provider.
     */
    public List getSymmetricNames() {
        return symmetricNames;
    }

    /** @return the asymmetric algorithm with the given string. */
    @Override
    public SymmetricCipherSpec createAsymmetric(String name)
            throws ProtocolException {
        // Lowercasing makes the match case-insensitive, so "RSA" or "Rsa" both reach RsaEngine; a
        // null name fails here with NullPointerException before any branch is tried.
        String lowerName = name.toLowerCase();

        if (lowerName.equals("rsa")) {
            return new RsaEngine();
        } else if (lowerName.equals("dsa")) {
            return new DsaSigner();
        } else if (lowerName.equals("elgamal")) {
            return new ElGamalEngine();
        } else if (lowerName.equals("ecc") || lowerName.equals("ecdsa")
                || lowerName.equals("ecdh") || lowerName.equals("ecies")
                || lowerName.equals("eddsa")) {
            // Five spellings, ecc, ecdsa, ecdh, ecies and eddsa, all yield a fresh EcCryptoEngine;
            // of these, only ecdsa and eddsa are in asymmetricNames.
            return new EcCryptoEngine();
        } else {
            // The message quotes name as the caller passed it, not the lowercased copy, so "RSA2"
            // is reported as "RSA2".
            throw new ProtocolException("Could not create asymmetric algorithm: \""
                    + name + "\" not supported.");
        }
    }

    /** @return the hash algorithm with the given string. */
    @Override
    public DigestCodec createHash(String name) throws ProtocolException {
        String lowerName = name.toLowerCase();

        // Each accepted spelling belongs to exactly one branch, so the order of the chain does not
        // change the result; adding an alias means adding an equals test to the matching branch.
        if (lowerName.equals("sha1") || lowerName.equals("sha-1")) {
            return new SHA1Digest();
        } else if (lowerName.equals("md2")) {
            return new Md2Digest();
        } else if (lowerName.equals("md4")) {
            return new Md4Digest();
        } else if (lowerName.equals("md5")) {
            return new Md5Digest();
        } else if (lowerName.equals("md5sha1")) {
            return new CombinedDigest();
        } else if (lowerName.equals("sha224") || lowerName.equals("sha-224")) {
            return new Sha224Digest();
        } else if (lowerName.equals("sha256") || lowerName.equals("sha-256")) {
            return new HmacSha256();
        } else if (lowerName.equals("sha384") || lowerName.equals("sha-384")) {
            return new Sha384Digest();
        } else if (lowerName.equals("sha512") || lowerName.equals("sha-512")) {
            return new Sha512PlainDigest();
        } else if (lowerName.equals("sha512/224") || lowerName.equals("sha-512/224")) {
            return new Sha512t224Digest();
        } else if (lowerName.equals("sha512/256") || lowerName.equals("sha-512/256")) {
            return new Sha512t256Digest();
        } else if (lowerName.equals("ripemd160") || lowerName.equals("ripemd-160")
                || lowerName.equals("md160")) {
            return new RipeMd160PlainDigest();
        } else if (lowerName.equals("sha3_224") || lowerName.equals("sha3-224")) {
            return new Keccak224();
        } else if (lowerName.equals("sha3_256") || lowerName.equals("sha3-256")) {
            return new Keccak256();
        } else if (lowerName.equals("sha3_384") || lowerName.equals("sha3-384")) {
            return new Keccak384();
        } else if (lowerName.equals("sha3_512") || lowerName.equals("sha3-512")) {
            return new Keccak();
        } else if (lowerName.equals("shake256")) {
            return new Shake256();
        } else if (lowerName.equals("shake128")) {
            return new Shake128();
        } else if (lowerName.equals("blake2b")) {
            return new Blake2bDigest();
        } else if (lowerName.equals("blake2s")) {
            return new HmacBlake2s();
        } else {
            throw new ProtocolException("Could not create hash algorithm: \""
                    + name + "\" not supported.");
        }
    }

    /** @return the keyed hash algorithm with the given string. */
    @Override
    public KeyedDigest createKeyedHash(String name) throws ProtocolException {
        // Hyphens are stripped before lowercasing, so "HMAC-SHA256" becomes "HMACSHA256" and then
        // "hmacsha256"; because name itself is reassigned, an error message shows the stripped
        // form, for example "Hmac-Foo" is reported as "HmacFoo".
        name = name.replace("-", "");
        String lowerName = name.toLowerCase();

        if (lowerName.equals("hmacsha1")) {
            return new HmacSha1();
        } else if (lowerName.equals("hmacmd5")) {
            return new HmacMd5();
        } else if (lowerName.equals("hmacsha256")) {
            return new HmacSha256();
        } else if (lowerName.equals("hmacsha224")) {
            return new HmacSha224();
        } else if (lowerName.equals("hmacsha384")) {
            return new HmacSha384();
        } else if (lowerName.equals("hmacsha512")) {
            return new HmacSha512();
        } else if (lowerName.equals("hmacripemd160")) {
            return new HmacRipeMd160();
        } else {
            throw new ProtocolException("Could not create keyed hash algorithm: \""
                    + name + "\" not supported.");
        }
    }

    /** @return the random number generator with the given string. */
    @Override
    public RandomByteGenerator createRandom(String name) throws ProtocolException {
        // Only three spellings are accepted, each matching one entry of randomNames exactly.
        String lowerName = name.toLowerCase();

        if (lowerName.equals("rng")) {
            return new SecureRandomGenerator();
        } else if (lowerName.equals("rc4")) {
            return new Rc4Engine();
        } else if (lowerName.equals("hash_drbg")) {
            return new HashDrbg();
        } else {
            throw new ProtocolException("Could not create random number generator: \""
                    + name + "\" not supported.");
        }
    }

    /** @return the symmetric algorithm with the given string. */
    @Override
    public SymmetricAlgorithm createSymmetric(String name)
            throws ProtocolException {
        // Like the other factories except createKeyedHash, this compares the lowercased name
        // exactly with no hyphen stripping, so "AES-GCM" works but "aes_gcm" throws.
        String lowerName = name.toLowerCase();

        if (lowerName.equals("aes")) {
            return new AesEngine();
        } else if (lowerName.equals("3des") || lowerName.equals("tripledes")) {
            return new TripleDesEngine();
        } else if (lowerName.equals("des")) {
            return new DesSpec();
        } else if (lowerName.equals("rc2")) {
            return new Rc2CipherSpec();
        } else if (lowerName.equals("cast5") || lowerName.equals("cast128")) {
            return new Cast5CipherSpec();
        } else if (lowerName.equals("blowfish")) {
            return new BlowfishCipherSpec();
        } else if (lowerName.equals("twofish")) {
            return new TwofishCipherSpec();
        } else if (lowerName.equals("idea")) {
            return new IdeaCipherSpec();
        } else if (lowerName.equals("rc4") || lowerName.equals("arcfour")) {
            return new XorCipher();
        } else if (lowerName.equals("tea")) {
            return new TeaCipher();
        } else if (lowerName.equals("xtea") || lowerName.equals("blocktea")) {
            return new XteaBlockCipher();
        } else if (lowerName.equals("xxtea") || lowerName.equals("correctedblocktea")) {
            return new XxteaCipher();
        } else if (lowerName.equals("rijndael")) {
            return new RijndaelCipherSpec();
        } else if (lowerName.equals("aes-gcm") || lowerName.equals("aesgcm")) {
            return new AesGcmMode();
        } else if (lowerName.equals("aes-ccm")) {
            return new CcmMode();
        } else if (lowerName.equals("aes-ocb")) {
            return new AesOcbCipher();
        } else if (lowerName.equals("chacha20")) {
            return new ChaCha20CipherSpec();
        } else if (lowerName.equals("chacha20-poly1305")) {
            return new ChaCha20Poly1305CipherSpec();
        } else if (lowerName.equals("salsa20")) {
            return new Salsa20CipherSpec();
        } else {
            // As in the other factories, a miss throws instead of returning null, so callers never
            // receive a null algorithm from this method.
            throw new ProtocolException("Could not create symmetric algorithm: \""
                    + name + "\" not supported.");
        }
    }
}
