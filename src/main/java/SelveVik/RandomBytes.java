package SelveVik;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Static helpers of the crypto classes: random key material, unsigned big-endian integers, digest
 * sizes and factories, and the checks on key sizes and weak DES keys.
 */
class RandomBytes {

    private static final SecureRandom RANDOM = new SecureRandom();

    // The weak and semi-weak DES keys of FIPS 74, compared without their parity bits.
    private static final String[] WEAK_KEYS = { "0101010101010101", "FEFEFEFEFEFEFEFE", "E0E0E0E0F1F1F1F1",
            "1F1F1F1F0E0E0E0E" };
    private static final String[] SEMI_WEAK_KEYS = { "01FE01FE01FE01FE", "FE01FE01FE01FE01", "1FE01FE00EF10EF1",
            "E01FE01FF10EF10E", "01E001E001F101F1", "E001E001F101F101", "1FFE1FFE0EFE0EFE", "FE1FFE1FFE0EFE0E",
            "011F011F010E010E", "1F011F010E010E01", "E0FEE0FEF1FEF1FE", "FEE0FEE0FEF1FEF1" };

    // ---- random bytes ----

    public static byte[] generate(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] randomBytes(int count) {
        return generate(count);
    }

    public static byte[] nextBytes(int count) {
        return generate(count);
    }

    public static byte[] generateBytes(int count) {
        return generate(count);
    }

    // ---- unsigned big-endian integers ----

    // The magnitude of a non-negative value, without the sign byte BigInteger.toByteArray may add.
    public static byte[] toUnsignedBytes(BigInteger value) {
        return stripLeadingZero(value.toByteArray());
    }

    public static byte[] toBytes(BigInteger value) {
        return toUnsignedBytes(value);
    }

    // Drops a single leading zero byte (a sign byte), when there is one and more bytes follow.
    public static byte[] stripLeadingZero(byte[] bytes) {
        if (bytes.length > 1 && bytes[0] == 0) {
            return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    // Drops every leading zero byte, keeping one byte for the value zero.
    public static byte[] trimLeadingZeros(byte[] bytes) {
        int i = 0;
        while (i < bytes.length - 1 && bytes[i] == 0) {
            i++;
        }
        return java.util.Arrays.copyOfRange(bytes, i, bytes.length);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // ---- digests and MACs ----

    /**
     * The output size in bits of a hash or HMAC named like "SHA-256", "sha256", "HMACSHA1" or
     * "RIPEMD160"; -1 for an unknown name.
     */
    public static int digestLength(String algorithm) {
        if (algorithm == null) {
            return -1;
        }
        String name = algorithm.toLowerCase().replace("-", "").replace("_", "");
        if (name.startsWith("hmac")) {
            name = name.substring(4);
        }
        switch (name) {
        case "md2":
        case "md4":
        case "md5":
            return 128;
        case "sha":
        case "sha1":
        case "ripemd160":
            return 160;
        case "sha224":
        case "sha512/224":
        case "sha3224":
            return 224;
        case "sha256":
        case "sha512/256":
        case "sha3256":
            return 256;
        case "sha384":
        case "sha3384":
            return 384;
        case "sha512":
        case "sha3512":
            return 512;
        default:
            return -1;
        }
    }

    public static int hashBits(String algorithm) {
        return digestLength(algorithm);
    }

    // The output size in bits of a digest or MAC codec.
    public static int digestLength(DigestCodec codec) {
        return codec.getCount();
    }

    public static int digestSize(DigestCodec codec) {
        return codec.getCount();
    }

    public static int getDigestSize(DigestCodec codec) {
        return codec.getCount();
    }

    public static int digestBits(DigestCodec codec) {
        return codec.getCount();
    }

    public static int getHashSize(DigestCodec codec) {
        return codec.getCount();
    }

    public static DigestCodec createDigest(String algorithm) throws ProtocolException {
        // The JDK has no RIPEMD-160; the tree's own implementation serves it.
        if (algorithm.replace("-", "").equalsIgnoreCase("ripemd160")) {
            return new RipeMd160PlainDigest();
        }
        return new DigestHash(algorithm, null);
    }

    public static KeyedDigest createMac(String algorithm) throws ProtocolException {
        return new HmacDigest(algorithm, null);
    }

    public static void initKey(KeyedDigest mac, byte[] key) throws ProtocolException {
        mac.setBytes(key);
    }

    // The MAC of data under key, in one step (algorithm as the JDK names it, e.g. "HMACSHA256").
    public static byte[] computeMac(String algorithm, byte[] key, byte[] data) throws ProtocolException, CertificateParseException {
        KeyedDigest mac = createMac(algorithm);
        initKey(mac, key);
        mac.update(data, 0, data.length);
        return finish(mac);
    }

    // Ends the digest or MAC and returns its value.
    public static byte[] finish(DigestCodec codec) throws CertificateParseException {
        codec.output = codec.finish();
        return codec.output;
    }

    public static byte[] finishDigest(DigestCodec codec) throws CertificateParseException {
        return finish(codec);
    }

    public static byte[] doFinal(DigestCodec codec) throws CertificateParseException {
        return finish(codec);
    }

    // The value left by the last finish (transformFinalBlock), without finishing again.
    public static byte[] getHash(DigestCodec codec) {
        return codec.getLastResult();
    }

    public static byte[] getDigestBytes(DigestCodec codec) throws CertificateParseException {
        return finish(codec);
    }

    // ---- codecs and algorithms ----

    // A symmetric algorithm by name, as DefaultCryptoProvider names them; "AES128", "AES192" and
    // "AES256" are AES (the key set later gives the size).
    public static SymmetricAlgorithm createSymmetric(String name) throws ProtocolException {
        String lowerName = name.toLowerCase();
        if (lowerName.equals("aes128") || lowerName.equals("aes192") || lowerName.equals("aes256"))
            lowerName = "aes";
        return new DefaultCryptoProvider().createSymmetric(lowerName);
    }

    public static void setMode(SymmetricAlgorithm algorithm, int mode) {
        algorithm.setMode(mode);
    }

    public static void setPadding(SymmetricAlgorithm algorithm, int padding) {
        algorithm.setPadding(padding);
    }

    public static void setKey(SymmetricAlgorithm algorithm, byte[] key) {
        algorithm.setKey(key);
    }

    public static void setIv(SymmetricAlgorithm algorithm, byte[] iv) throws ProtocolException {
        algorithm.setIv(iv);
    }

    public static DigestCodec createHash(String algorithm) throws ProtocolException {
        return createDigest(algorithm);
    }

    // The value hashFinalBlock left.
    public static byte[] getHashValue(DigestCodec codec) {
        return getHash(codec);
    }

    public static int getInputBlockSize(ChunkCodec codec) {
        return codec.getBlockSize();
    }

    public static int getOutputBlockSize(ChunkCodec codec) {
        return codec.getOutputSize();
    }

    // Algorithm names match without regard to case.
    public static boolean matches(String name, String other) {
        return name != null && name.equalsIgnoreCase(other);
    }

    // True when size (in bits) is one of the sizes the ranges allow.
    public static boolean isKeySizeAllowed(KeySizeRange[] ranges, int size) {
        for (KeySizeRange range : ranges) {
            if (size == range.getMinSize() || size == range.getMaxSize()) {
                return true;
            }
            if (range.getSkipSize() > 0 && size > range.getMinSize() && size < range.getMaxSize()
                    && (size - range.getMinSize()) % range.getSkipSize() == 0) {
                return true;
            }
        }
        return false;
    }

    // Refuses a key size that isKeySizeAllowed rejected, naming the sizes the ranges allow.
    // An RSA key is usable when it has a modulus and an exponent to work with.
    public static void validateKey(RsaKeyData key) throws ProtocolException {
        if (key == null || key.modulus == null || key.modulus.length == 0)
            throw new ProtocolException("The RSA key has no modulus.");
        if (key.publicExponent == null && key.privateExponent == null)
            throw new ProtocolException("The RSA key has no exponent.");
    }

    public static void checkKeySize(KeySizeRange[] ranges) throws ProtocolException {
        StringBuilder allowed = new StringBuilder();
        for (KeySizeRange range : ranges) {
            if (allowed.length() > 0) {
                allowed.append(", ");
            }
            allowed.append(range.getMinSize());
            if (range.getMaxSize() != range.getMinSize()) {
                allowed.append('-').append(range.getMaxSize());
                if (range.getSkipSize() > 0) {
                    allowed.append(" step ").append(range.getSkipSize());
                }
            }
        }
        throw new ProtocolException("Specified key size is not valid for this algorithm. Valid sizes (bits): " + allowed + ".");
    }

    public static boolean isWeakKey(byte[] key, int offset) {
        return matchesDesKey(key, offset, WEAK_KEYS);
    }

    public static boolean isSemiWeakKey(byte[] key, int offset) {
        return matchesDesKey(key, offset, SEMI_WEAK_KEYS);
    }

    /** Fills length bytes of buffer from offset with random bytes. */
    public static void fillRandom(byte[] buffer, int offset, int length) {
        byte[] random = new byte[length];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buffer, offset, length);
    }

    /** Fills length bytes of buffer from offset with random non-zero bytes (PKCS #1 padding). */
    public static void fillNonZero(byte[] buffer, int offset, int length) {
        byte[] one = new byte[1];
        for (int i = 0; i < length; i++) {
            do {
                RANDOM.nextBytes(one);
            } while (one[0] == 0);
            buffer[offset + i] = one[0];
        }
    }

    /**
     * A random probable prime p with min <= p <= max and p mod modulus == residue (any prime when
     * modulus is 1 or less).
     */
    public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus, SecureRandom random) {
        BigInteger range = max.subtract(min).add(BigInteger.ONE);
        boolean constrained = modulus.compareTo(BigInteger.ONE) > 0;
        while (true) {
            BigInteger candidate;
            do {
                candidate = new BigInteger(range.bitLength(), random);
            } while (candidate.compareTo(range) >= 0);
            candidate = candidate.add(min);
            if (constrained) {
                candidate = candidate.subtract(candidate.mod(modulus)).add(residue.mod(modulus));
                if (candidate.compareTo(min) < 0 || candidate.compareTo(max) > 0) {
                    continue;
                }
            }
            if (candidate.isProbablePrime(100)) {
                return candidate;
            }
        }
    }

    /**
     * The OtherInfo of a key derivation (NIST SP 800-56A concatenation KDF): AlgorithmID ||
     * PartyUInfo || PartyVInfo || SuppPubInfo || SuppPrivInfo, each as the caller encoded it; null
     * parts are left out.
     */
    public static byte[] buildOtherInfo(byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) {
        byte[] out = new byte[0];
        for (byte[] part : new byte[][] { algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo }) {
            if (part != null) {
                out = concat(out, part);
            }
        }
        return out;
    }

    /**
     * A key from an agreed secret: kdf 0 to 6 hash prepend || secret || append with SHA-1,
     * SHA-256, SHA-384, SHA-512, MD2, MD4 or MD5; 7 to 11 take the HMAC of the same bytes with
     * hmacKey (SHA-1, SHA-256, SHA-384, SHA-512, MD5). Null parts count as empty.
     */
    public static byte[] buildKeyBlock(int kdf, byte[] prepend, byte[] secret, byte[] append, byte[] hmacKey) throws ProtocolException {
        String[] hashes = { "SHA1", "SHA256", "SHA384", "SHA512", "MD2", "MD4", "MD5" };
        String[] macs = { "HMACSHA1", "HMACSHA256", "HMACSHA384", "HMACSHA512", "HMACMD5" };
        byte[] data = concat(concat(prepend == null ? new byte[0] : prepend, secret), append == null ? new byte[0] : append);
        if (kdf >= 0 && kdf <= 6) {
            DigestCodec digest = kdf == 5 ? new Md4Digest() : createDigest(hashes[kdf]);
            digest.update(data, 0, data.length);
            return finish(digest);
        }
        if (kdf >= 7 && kdf <= 11) {
            HmacDigest mac = new HmacDigest(macs[kdf - 7], null);
            mac.setBytes(hmacKey == null ? new byte[0] : hmacKey);
            mac.initialize();
            mac.finish(data, 0, data.length);
            return mac.getLastResult();
        }
        throw new ProtocolException("ECDH KDF algorithm is not supported.");
    }

    // ---- signatures ----

    /**
     * Splits a DER signature, SEQUENCE { INTEGER r, INTEGER s }, into parts (r first, s second,
     * each unsigned without leading zeros). Returns false, leaving parts alone, when the bytes are
     * not exactly that encoding (a raw r || s signature).
     */
    public static boolean splitSignature(byte[] signature, ByteArrayPair parts) {
        if (signature == null || signature.length < 8 || signature[0] != 0x30) {
            return false;
        }
        int[] pos = { 1 };
        int seqLength = readDerLength(signature, pos);
        if (seqLength < 0 || pos[0] + seqLength != signature.length) {
            return false;
        }
        byte[] r = readDerInteger(signature, pos);
        byte[] s = r == null ? null : readDerInteger(signature, pos);
        if (s == null || pos[0] != signature.length) {
            return false;
        }
        parts.first = trimLeadingZeros(r);
        parts.second = trimLeadingZeros(s);
        return true;
    }

    public static boolean matchesPair(byte[] signature, ByteArrayPair parts) {
        return splitSignature(signature, parts);
    }

    private static int readDerLength(byte[] data, int[] pos) {
        if (pos[0] >= data.length) {
            return -1;
        }
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 3 || pos[0] + count > data.length) {
            return -1;
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (data[pos[0]++] & 0xFF);
        }
        return length;
    }

    private static byte[] readDerInteger(byte[] data, int[] pos) {
        if (pos[0] >= data.length || data[pos[0]++] != 0x02) {
            return null;
        }
        int length = readDerLength(data, pos);
        if (length <= 0 || pos[0] + length > data.length) {
            return null;
        }
        byte[] value = new byte[length];
        System.arraycopy(data, pos[0], value, 0, length);
        pos[0] += length;
        return value;
    }

    private static boolean matchesDesKey(byte[] key, int offset, String[] table) {
        if (key == null || key.length < offset + 8) {
            return false;
        }
        for (String hex : table) {
            boolean same = true;
            for (int i = 0; i < 8 && same; i++) {
                int b = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                same = ((key[offset + i] ^ b) & 0xFE) == 0;
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
