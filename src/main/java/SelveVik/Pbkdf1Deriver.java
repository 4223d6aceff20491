package SelveVik;

/**
 * An utility for deriving a key from a password.
 */
public class Pbkdf1Deriver {

    /** Hash algorithm used in key derivation iterations */
    private String algorithm = "MD5";

    /** Password for the key to be derived */
    private String password = "";

    /** empty byte array */
    private static byte[] EMPTY = new byte[0];

    /**
     * Salt for the key to be derived. Salt is used to randomize password hash,
     * the same salt can be used for multiple keys.
     */
    private byte[] salt = new byte[0];

    /**
     * Sets the hash algorithm to use in the key derivation.
     *
     * @param algorithm the hash algorithm to use (MD5, SHA1, HmacSHA1, etc)
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Sets the password to derive the key for.
     *
     * @param password is the password string.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the salt to use in the key derivation.
     *
     * @param salt is the salt used in derivation.
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Derive a key by using PBKDF1 implementation of PKCS#5.
     * The key (typically a hash) is returned.
     * <p>
     * <b>Note:</b><br> If resulting key is used without transformation eg.
     * in HMAC operations, you can feed in destinations of larger size and
     * take proper sub-ranges from the filled buffers.
     * <p>
     *
     * @param iterations number of hash iterations
     * @param key        the destination key buffer for derived key
     * @param key2       the destination buffer for keys after the 1st key
     * @throws ProtocolException if the derivation fails.
     */
    public void deriveInto(int iterations,
                           byte[] key, byte[] key2) throws ProtocolException {
        deriveIntoWithOrder(iterations, key, key2, false);
    }

    /**
     * Derives key.length + key2.length bytes in one run, then splits them: key gets the first part
     * and key2 the rest. Either may be null.
     */
    public void deriveIntoWithOrder(int iterations, byte[] key, byte[] key2,
                                    boolean digest_txt_before_salt_in_iter)
            throws ProtocolException {

        int destLen = 0;
        if (key != null) {
            destLen += key.length;
        }
        if (key2 != null) {
            destLen += key2.length;
        }

        byte[] derivation = deriveWithOrder(iterations, algorithm, password,
                salt, destLen, digest_txt_before_salt_in_iter);

        int pos = 0;
        if (key != null) {
            System.arraycopy(derivation, pos, key, 0, key.length);
            pos += key.length;
        }
        if (key2 != null) {
            System.arraycopy(derivation, pos, key2, 0, key2.length);
            pos += key2.length;
        }
    }

    /**
     * Derives a key.
     *
     * @param iterations number of iterations
     * @param algorithm  digest algorithm to use
     * @param password   password string
     * @param salt       salt to use
     * @param dkLen      length of derived key in bytes
     * @return the derived key
     * @throws ProtocolException if the derivation fails.
     */
    public static byte[] derive(int iterations, String algorithm,
                                String password, byte[] salt, int dkLen)
            throws ProtocolException {
        return deriveWithOrder(iterations, algorithm, password, salt,
                dkLen, false);
    }

    public static byte[] deriveWithOrder(int iterations, String algorithm,
                                         String password,
                                         byte[] salt, int dkLen,
                                         boolean digest_txt_before_salt_in_iter)
            throws ProtocolException {

        // Any algorithm name holding "hmac", in any case, goes to PBKDF2 instead of PBKDF1.
        if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
            return CryptoFacade.pbkdf2(
                    algorithm, StringUtil2.encodeString(password),
                    salt, iterations, dkLen);
        }

        // PBKDF1 is refused in FIPS mode, but the HMAC path above is still allowed.
        if (CryptoFacade.isFipsMode()) {
            throw new ProtocolException(
                    "PBKDF1 is not supported in FIPS approved mode.");
        }

        CryptoFacade digest = new CryptoFacade();
        digest.initDigest(algorithm);
        byte[] pass = EMPTY;
        // A null or empty password hashes as zero bytes.
        if (password != null && password.length() > 0) {
            pass = StringUtil2.encodeString(password);
        }
        if (salt == null) {
            salt = EMPTY;
        }

        // output buffer for the derived key
        byte[] result = new byte[dkLen];
        // fill derived key from extended digest values
        byte[] prev = EMPTY;

        // No real checks performed here but resulting destination buffer
        // will be filled with as much digest output as specified.

        // fill digest values (digest_size * counter) into output data
        for (int pos = 0, count = 0, offset = 0; pos < dkLen;) {
            // digest one block, chained to the previous one
            digest.reset();
            // Each block hashes prev, password and salt. The flag moves prev to after the
            // password. prev is empty for the first block.
            if (!digest_txt_before_salt_in_iter) {
                digest.updateDigest(prev, false);
            }
            digest.updateDigest(pass, false);
            if (digest_txt_before_salt_in_iter) {
                digest.updateDigest(prev, false);
            }
            digest.updateDigest(salt, true);
            prev = digest.getDigestValue();
            // iterations counts the first hash, so 1 means one digest and 0 or less acts like 1.
            for (int i = 1; i < iterations; i++) {
                digest.updateDigest(prev, true);
                prev = digest.getDigestValue();
            }

            // copy portions to output buffer
            while (pos < dkLen && offset < prev.length) {
                result[pos++] = prev[offset++];
            }
            count++;
            offset = 0;
        }

        return result;
    }
}
