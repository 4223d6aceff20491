/*
 * Fronts hashing, HMAC, UMAC, RSA, DSA, EC signing and agreement, symmetric and AEAD ciphers,
 * random bytes, PBKDF2 and Argon2 behind one object. Its algorithmId says which kind of engine the
 * untyped engine field holds. Each init method validates the request and picks an engine class
 * from the crypto mode in CryptoConfigBase: FIPS first, then platform, then the BC library,
 * otherwise an automatic choice that prefers the platform when it supports the algorithm. It then
 * hands that engine the key or name, and later update, sign, encrypt or fill calls cast engine
 * back and delegate to it, so an instance must be initialised for a family before that family's
 * operations run. Static helpers map names to ids, sizes and key or IV ranges, and three shared
 * static instances supply random bytes process-wide.
 */
package SelveVik;

import java.io.InputStream;
import java.math.BigInteger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CipherEngine {
    /**
     * Shared generator behind fillRandomBytes when neither the Hash_DRBG setting nor FIPS mode
     * applies; it starts empty, is set up lazily by initDrbg on first use, and resetRandom returns
     * it to that empty state.
     */
    private final static CipherEngine plainRandom = new CipherEngine();

    /**
     * Shared generator fillRandomBytes uses in FIPS mode, lazily given a SecureRandomFiller bound
     * to the BCFIPS provider.
     */
    private final static CipherEngine fipsRandom = new CipherEngine();

    /**
     * Shared Hash_DRBG generator used when CryptoConfigBase.rngAlgorithm is 2, initialised lazily
     * like the other two.
     */
    private final static CipherEngine drbgInstance = new CipherEngine();

    /**
     * Per-id memo of platform support for digests and HMACs: 0 not yet probed, 1 supported, 2 not.
     * Digest ids (0x17–0x2E) and MAC ids (0x2F–0x36) do not overlap and all stay below 0x40, so
     * one array indexed by id holds both.
     */
    private final static byte[] supportCache = new byte[0x40];

    /**
     * Kind of the current engine: -1 until an init method runs, digest ids 0x17–0x2E, HMAC
     * 0x2F–0x36, 0x11 RSA, 0x12 DSA, 0x16 EC/EdDSA, 0x37 UMAC, 0x38 random generator, otherwise a
     * cipherId value from 0x00 to 0x10. reset, isHmac and isAead branch on these ranges.
     */
    private int algorithmId = -1;

    /**
     * Engine set by the last init call; its class depends on both the algorithm family and the
     * crypto mode, so it is held as Object and read through the casting accessors below.
     */
    private Object engine = null;

    /**
     * Each accessor casts engine unchecked: calling one that does not match the family the
     * instance was initialised for throws ClassCastException, and on an instance with no engine it
     * returns null.
     */
    private ChunkedStream hashEngine() {
        return (ChunkedStream) engine;
    }

    private EntryStream hmacEngine() {
        return (EntryStream) engine;
    }

    private RsaCryptoEngine rsaEngine() {
        return (RsaCryptoEngine) engine;
    }

    private DsaEngine dsaEngine() {
        return (DsaEngine) engine;
    }

    private EdDsaEngine edDsaEngine() {
        return (EdDsaEngine) engine;
    }

    private CipherCodec symmetricEngine() {
        return (CipherCodec) engine;
    }

    private UmacEngine umacEngine() {
        return (UmacEngine) engine;
    }

    private RandomByteGenerator randomEngine() {
        return (RandomByteGenerator) engine;
    }

    /**
     * True when no init method has run (id -1) or no engine object was stored; fillRandomBytes
     * relies on this test to decide whether a shared generator still needs initDrbg.
     */
    public boolean isUninitialized() {
        if (algorithmId == -1) {
            return true;
        }
        if (engine == null) {
            return true;
        }
        return false;
    }

    /**
     * Only aes-gcm (0xF) and chacha20-poly1305 (0x10) count as AEAD; aes-ccm and aes-ocb share id
     * 0 with plain aes and so report false.
     */
    public boolean isAead() {
        if (algorithmId >= 0xF && algorithmId <= 0x10) return true;
        return false;
    }

    public int getAlgorithmId() {
        return algorithmId;
    }

    // The names the packet, TLS and SSH classes call these operations by.

    public byte[] getDigestValue() {
        // Returns the finished digest of a hash-initialised instance; unlike doFinal it never
        // routes to an HMAC engine.
        return digestBytes();
    }

    /**
     * Same as setAlgorithm: both only run initDigest, replacing whatever engine this instance
     * held.
     */
    public void initHash(String digestName) throws ProtocolException {
        initDigest(digestName);
    }

    public void setAlgorithm(String digestName) throws ProtocolException {
        initDigest(digestName);
    }

    // update, doFinal and outputLength serve an HMAC engine (initMac) as well as a hash one.
    public void update(byte[] input, int startIndex, int inputLength, boolean isFinal) throws ProtocolException {
        // Dispatch uses the id range set by initHmac or initDigest; an instance of any other
        // family falls into the digest branch.
        if (isHmac()) {
            updateHmacRange(input, startIndex, inputLength, isFinal);
        } else {
            updateDigestRange(input, startIndex, inputLength, isFinal);
        }
    }

    public void update(byte[] input, boolean isFinal) throws ProtocolException {
        // Whole-array form covering input from index 0 to its length, so input must not be null.
        update(input, 0, input.length, isFinal);
    }

    public byte[] doFinal() {
        // For a digest the result comes from the engine's readAll, for HMAC from its readData.
        return isHmac() ? getMacValue() : digestBytes();
    }

    public int outputLength() {
        // Sizes come from the id tables rather than the engine, e.g. sha256 (0x19) gives 32 and
        // hmacsha384 (0x34) gives 48; ids that are neither hash nor HMAC give -1.
        return isHmac() ? getMacSize() : digestSizeById(algorithmId);
    }

    private boolean isHmac() {
        // Matches exactly the ids macId can return.
        return algorithmId >= 0x2F && algorithmId <= 0x36;
    }

    public boolean needsInit() {
        return isUninitialized();
    }

    // The names the SSH and OpenPGP code call these by.
    public boolean isNullCipher() {
        return isUninitialized();
    }

    /**
     * Goes through sign, which resets the engine and hashes input as one final block, so any
     * earlier partial update is discarded.
     */
    public byte[] digest(byte[] input) throws ProtocolException {
        return sign(input);
    }

    public byte[] digestBytes(byte[] input) throws ProtocolException {
        return sign(input);
    }

    public void resetKey() {
        reset();
    }

    public static int blockSizeBits(int algorithmId) {
        // Maps the id back to a name and then to a bit size, e.g. 0 → aes → 128 and 2 → 3des → 64;
        // an id cipherName does not list yields -1.
        return cipherBlockSize(cipherName(algorithmId));
    }

    /**
     * Arguments pass positionally into modExpRandom, whose first parameter serves as the base and
     * second as the modulus; element 0 of the result is the random exponent and element 1 the
     * generator raised to it modulo the prime.
     */
    public static BigInteger[] generateDhKeyPair(BigInteger generator, BigInteger prime, int bits) throws ProtocolException {
        return modExpRandom(generator, prime, bits);
    }

    /**
     * EC keys use the same engine as EdDSA: initEdDsa picks the engine and sets id 0x16 whether or
     * not the key is Edwards.
     */
    public void setEcKey(EcKeyParams key) throws ProtocolException {
        initEdDsa(key);
    }

    /**
     * Signs the given bytes through edSign, which uses a context length of 0.
     */
    public byte[] signEcdsa(byte[] hash) throws ProtocolException {
        return edSign(hash);
    }

    public boolean verifyEcdsa(byte[] hash, byte[] signature) throws ProtocolException {
        return edVerify(hash, signature);
    }

    public void setAead(byte[] nonce, int tagLength, byte[] aad) throws ProtocolException {
        setAeadParameters(nonce, tagLength, aad);
    }

    public static int macLength(String algorithmName) {
        return macSizeByName(algorithmName);
    }

    public static int blockBits(String name) {
        return cipherBlockSize(name);
    }

    // The TLS suite switches: CBC-SHA suites hang on SHA-1, RSA key transport on PKCS#1 encryption.
    public static boolean isCbcShaEnabled() {
        return allowsSha1Signature();
    }

    public static boolean isRsaKeyTransportEnabled() {
        return allowsPkcs1Encrypt();
    }

    public static boolean isTripleDesEnabled() {
        return allowsLegacyCipher();
    }

    /**
     * Only valid on a hash-initialised instance, since copyDigest casts the engine to the digest
     * type.
     */
    public CipherEngine copy() {
        return copyDigest();
    }

    public void initMac(String algorithmName, byte[] keyBytes) throws ProtocolException {
        initHmac(algorithmName, keyBytes);
    }

    public void updateMac(byte[] input, boolean isFinal) throws ProtocolException {
        updateHmac(input, isFinal);
    }

    public void updateMacRange(byte[] input, int startIndex, int length, boolean isFinal) throws ProtocolException {
        updateHmacRange(input, startIndex, length, isFinal);
    }

    public byte[] getMac() {
        return getMacValue();
    }

    public int getMacLength() {
        return getMacSize();
    }

    public void resetMac() {
        reset();
    }

    /**
     * Completes the UMAC computation with the nonce; the tag is then read with getUmac.
     */
    public void setUmacNonce(byte[] nonce) throws ProtocolException {
        finishUmac(nonce);
    }

    public byte[] getUmac() {
        return getUmacTag();
    }

    public void initCipher(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode) throws ProtocolException {
        initSymmetric(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode);
    }

    public void initCipher(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode, String extraParameters) throws ProtocolException {
        initSymmetricWith(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode, extraParameters);
    }

    public void init(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode) throws ProtocolException {
        initSymmetric(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode);
    }

    /**
     * Identical to initCipher; an AEAD nonce, tag length and associated data are not taken here
     * but by setAeadParameters or initAead.
     */
    public void initAeadCipher(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode) throws ProtocolException {
        initSymmetric(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode);
    }

    /**
     * Thin delegates to the symmetric engine; the instance must have been set up by one of the
     * cipher init methods.
     */
    public byte[] encrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symEncrypt(inp, pos, len, isFinal);
    }

    public byte[] decrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symDecrypt(inp, pos, len, isFinal);
    }

    /**
     * Tag-carrying variants for AEAD engines; encryptAead and decryptAead below call the same
     * methods.
     */
    public byte[] aeadEncrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symEncryptTag(inp, pos, len, isFinal);
    }

    public byte[] aeadDecrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symDecryptTag(inp, pos, len, isFinal);
    }

    public byte[] encryptAead(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symEncryptTag(inp, pos, len, isFinal);
    }

    public byte[] decryptAead(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symDecryptTag(inp, pos, len, isFinal);
    }

    public void setRsaKey(RsaKeyData keyParams) throws ProtocolException {
        initRsa(keyParams);
    }

    public void setKey(RsaKeyData keyParams) throws ProtocolException {
        initRsa(keyParams);
    }

    public void setDsaKey(DsaKeyData keyParams) throws ProtocolException {
        initDsa(keyParams);
    }

    public byte[] signRsa(byte[] input, String hash) throws ProtocolException {
        return rsaSign(input, hash);
    }

    public byte[] signDsa(byte[] input, String hashName) throws ProtocolException {
        return dsaSign(input, hashName);
    }

    // The signature comes first here, as in rsaVerify and dsaVerify (their callers pass the
    // signature first, and both DSA engines read their first argument as the signature).
    public boolean verifyRsa(byte[] signature, byte[] input, String hash) throws ProtocolException {
        return rsaVerify(signature, input, hash);
    }

    public boolean verifyDsa(byte[] signature, byte[] input, String hashName) throws ProtocolException {
        return dsaVerify(signature, input, hashName);
    }

    public boolean verifyEdDsa(byte[] message, byte[] signature) throws ProtocolException {
        return edVerify(message, signature);
    }

    public byte[] signEdDsa(byte[] message) throws ProtocolException {
        return edSign(message);
    }

    // Nonce (or IV), tag length and associated data of an AEAD cipher.
    public void setAeadParameters(byte[] nonce, int tagLength, byte[] aad) throws ProtocolException {
        // The tag length travels in symInitIv's second parameter, named pos there.
        symInitIv(nonce, tagLength, aad);
    }

    /**
     * isPartial reaches the engine's initAead unchanged, whereas setAeadParameters always passes
     * false.
     */
    public void initAead(byte[] nonce, int tagLength, byte[] aad, boolean isPartial) throws ProtocolException {
        symInitIvWith(nonce, tagLength, aad, isPartial);
    }

    /**
     * Returns a signature, hash or HMAC engine to its starting state through that family's own
     * call; ProtocolException from these calls is swallowed so reset never throws it. Symmetric,
     * UMAC, random and uninitialised instances are left untouched.
     */
    public void reset() {
        try {
            if (algorithmId == 0x11) {
                // RSA
                rsaEngine().reset();
            } else if (algorithmId == 0x12) {
                // DSA
                dsaEngine().reset();
            } else if (algorithmId == 0x16) {
                // EdDSA
                edDsaEngine().reset();
            } else if (algorithmId >= 0x17 && algorithmId <= 0x2E) {
                // Hash
                hashEngine().flush();
            } else if (algorithmId >= 0x2F && algorithmId <= 0x36) {
                // HMAC
                hmacEngine().finish();
            }
        } catch (ProtocolException cex) {
            // Ignore
        }
    }

    /**
     * Mode checks read CryptoConfigBase on each call, so a configuration change affects the next
     * init, not engines already created. Init methods test FIPS before platform mode, so FIPS wins
     * when both are set.
     */
    public static boolean isFipsMode() {
        return CryptoConfigBase.fipsCompliantApi;
    }

    public static boolean isPlatformMode() {
        return CryptoConfigBase.platformCryptoMode == 1;
    }

    public static boolean isBcMode() {
        // platformCryptoMode values other than 1 and 2 lead to the automatic choice in the init
        // methods.
        return CryptoConfigBase.platformCryptoMode == 2;
    }

    /**
     * Clears only the plain generator, so the next fillRandomBytes in that mode builds a new one;
     * the FIPS and Hash_DRBG instances are kept.
     */
    public static void resetRandom() {
        plainRandom.algorithmId = -1;
        plainRandom.engine = null;
    }

    /**
     * One-shot hash on a fresh instance; any failure, including an unknown name, is rethrown
     * wrapped in ProviderException.
     */
    public static byte[] digest(String digestName, byte[] input) {
        CipherEngine digest = new CipherEngine();
        try {
            digest.initDigest(digestName);
            digest.updateDigest(input, true);
            return digest.digestBytes();
        } catch (Exception ep) {
            throw new ProviderException(ep);
        }
    }

    public byte[] digestBytes() {
        return hashEngine().readAll();
    }

    /**
     * The name is lowercased and validated before the id is stored and an engine built, and the
     * engine receives the lowercase name rather than the caller's spelling, which is kept only for
     * the error message.
     */
    public void initDigest(String digestName) throws ProtocolException {
        final String requestedName = digestName;
        digestName = digestName.toLowerCase();

        // Throws for unknown names, so the isSupportedDigestOrMac calls below never meet a name
        // they would reject with ProviderException.
        checkDigestName(digestName);

        algorithmId = digestId(digestName);

        // FIPS always uses the platform engine pinned to BCFIPS; platform mode requires platform
        // support; BC mode always uses DigestWrapper; otherwise the platform engine is used when
        // it supports the name and DigestWrapper when it does not.
        if (isFipsMode()) {
            engine = new PlatformDigestEngine();
            ((PlatformDigestEngine) engine).setAlgorithm("BCFIPS");
        } else if (isPlatformMode()) {
            if (!isSupportedDigestOrMac(digestName)) {
                throw new ProtocolException("Could not create hash algorithm: " + "\"" + requestedName + "\" is not supported in platform implementations.");
            }

            engine = new PlatformDigestEngine();
        } else if (isBcMode()) {
            engine = new DigestWrapper();
        } else {
            if (isSupportedDigestOrMac(digestName)) {
                engine = new PlatformDigestEngine();
            } else {
                engine = new DigestWrapper();
            }
        }

        hashEngine().writeString(digestName);
    }

    /**
     * Hashes input from a clean state: reset discards data from earlier updates, then the whole
     * array is fed as the final block and the digest read back.
     */
    public byte[] sign(byte[] input) throws ProtocolException {
        reset();
        updateDigest(input, true);
        return digestBytes();
    }

    public void updateDigest(byte[] input, boolean isFinal) throws ProtocolException {
        updateDigestRange(input, 0, input.length, isFinal);
    }

    public void updateDigestRange(byte[] input, int startIndex, int inputLength, boolean isFinal) throws ProtocolException {
        // isFinal is forwarded to the engine; the digest itself is read separately with
        // digestBytes or doFinal.
        hashEngine().writeBytes(input, startIndex, inputLength, isFinal);
    }

    /**
     * The copy takes this instance's id and the engine returned by openStream on the current
     * digest engine; being a separate CipherEngine, re-initialising one does not replace the
     * other's engine field.
     */
    public CipherEngine copyDigest() {
        CipherEngine copy = new CipherEngine();
        copy.algorithmId = algorithmId;
        copy.engine = hashEngine().openStream();
        return copy;
    }

    /**
     * Rejects names digestId does not know; in FIPS mode only sha1, sha256, sha224, sha512 and
     * sha384 (ids 0x17, 0x19, 0x1A, 0x1B, 0x1E) pass.
     */
    private void checkDigestName(String digestName) throws ProtocolException {
        final int algId = digestId(digestName);

        if (algId == -1) {
            throw new ProtocolException("Could not create hash algorithm: " + "\"" + digestName + "\" not supported.");
        }

        if (isFipsMode() && algId != 0x17 && algId != 0x19 && algId != 0x1E && algId != 0x1B && algId != 0x1A) {
            throw new ProtocolException("Hash algorithm " + "\"" + digestName + "\" is not supported in FIPS compliance mode.");
        }
    }

    public static int digestSizeByName(String digestName) {
        return digestSizeById(digestId(digestName));
    }

    /**
     * Digest output sizes in bytes by id, e.g. 0x19 (sha256) → 0x20 = 32, and 0x22 (md5sha1) →
     * 0x24 = 36, the 16 of md5 plus the 20 of sha1 from this table. shake128 and shake256 get the
     * fixed sizes 32 and 64 here; any id outside 0x17–0x2E gives -1.
     */
    public static int digestSizeById(int algId) {
        switch (algId) {
            case 0x17:
                return 0x14;
            case 0x18:
                return 0x10;
            case 0x19:
                return 0x20;
            case 0x1A:
                return 0x1C;
            case 0x1B:
                return 0x40;
            case 0x1C:
                return 0x1C;
            case 0x1D:
                return 0x20;
            case 0x1E:
                return 0x30;
            case 0x1F:
                return 0x14;
            case 0x20:
                return 0x10;
            case 0x21:
                return 0x10;
            case 0x22:
                return 0x24;
            case 0x23:
                return 0x1C;
            case 0x24:
                return 0x20;
            case 0x25:
                return 0x30;
            case 0x26:
                return 0x40;
            case 0x27:
                return 0x20;
            case 0x28:
                return 0x40;
            case 0x29:
                return 0x1C;
            case 0x2A:
                return 0x20;
            case 0x2B:
                return 0x30;
            case 0x2C:
                return 0x40;
            case 0x2D:
                return 0x40;
            case 0x2E:
                return 0x20;
            default:
                return -1;
        }
    }

    /**
     * One-shot HMAC on a fresh instance; any failure is rethrown wrapped in ProviderException.
     */
    public static byte[] hmac(String algorithmName, byte[] keyBytes, byte[] input) {
        CipherEngine mac = new CipherEngine();
        try {
            mac.initHmac(algorithmName, keyBytes);
            mac.updateHmac(input, true);
            return mac.getMacValue();
        } catch (Exception ep) {
            throw new ProviderException(ep);
        }
    }

    public byte[] getMacValue() {
        return hmacEngine().readData();
    }

    /**
     * Validation and the id use the lowercased name, but writeEntry passes the engine the caller's
     * original spelling together with the key.
     */
    public void initHmac(String algorithmName, byte[] keyBytes) throws ProtocolException {
        final String requestedName = algorithmName;
        algorithmName = algorithmName.toLowerCase();

        checkHmacName(algorithmName);

        this.algorithmId = macId(algorithmName);

        // The automatic branch uses the platform MacCalculator only for a supported name with a
        // non-empty key; an empty key always goes to BcHmacEngine.
        if (isFipsMode()) {
            engine = new MacCalculator();
            ((MacCalculator) engine).setAlgorithm("BCFIPS");
        } else if (isPlatformMode()) {
            engine = new MacCalculator();

            if (!isSupportedDigestOrMac(algorithmName.toLowerCase())) {
                throw new ProtocolException("Could not create HMAC algorithm: " + "\"" + requestedName + "\" is not supported in platform implementations.");
            }
        } else if (isBcMode()) {
            engine = new BcHmacEngine();
        } else {
            if (isSupportedDigestOrMac(algorithmName.toLowerCase()) && keyBytes.length != 0) {
                engine = new MacCalculator();
            } else {
                engine = new BcHmacEngine();
            }
        }

        hmacEngine().writeEntry(requestedName, keyBytes);
    }

    public void updateHmac(byte[] keyBytes, boolean isFinal) throws ProtocolException {
        // Feeds the whole array to the HMAC engine as one block.
        updateHmacRange(keyBytes, 0, keyBytes.length, isFinal);
    }

    public void updateHmacRange(byte[] input, int startIndex, int length, boolean isFinal) throws ProtocolException {
        hmacEngine().writeBlock(input, startIndex, length, isFinal);
    }

    /**
     * Size comes from the id table; on an instance not initialised for HMAC it is -1.
     */
    public int getMacSize() {
        return macSizeById(this.algorithmId);
    }

    /**
     * Unknown names throw; in FIPS mode only the HMAC ids for sha1, sha256, sha384, sha512 and
     * sha224 pass.
     */
    private void checkHmacName(String algorithmName) throws ProtocolException {
        int algId = CipherEngine.macId(algorithmName);

        if (algId == -1) {
            throw new ProtocolException("Could not create keyed hash algorithm: " + "\"" + algorithmName + "\" not supported.");
        } else if (isFipsMode() && algId != 0x2F && algId != 0x31 && algId != 0x34 && algId != 0x33 && algId != 0x32) {
            throw new ProtocolException("Could not create keyed hash algorithm: " + "\"" + algorithmName + "\" not supported.");
        }
    }

    public static int macSizeByName(String algorithmName) {
        return macSizeById(macId(algorithmName));
    }

    /**
     * HMAC tag sizes in bytes, equal to the underlying digest size: hmacsha1 0x2F → 20, hmacsha384
     * 0x34 → 48, hmacsha512 0x33 → 64; unknown ids give -1.
     */
    public static int macSizeById(int algId) {
        switch (algId) {
            case 0x2F:
                return 0x14;
            case 0x30:
                return 0x10;
            case 0x31:
                return 0x20;
            case 0x32:
                return 0x1C;
            case 0x33:
                return 0x40;
            case 0x34:
                return 0x30;
            case 0x35:
                return 0x14;
            case 0x36:
                return 0x20;
            default:
                return -1;
        }
    }

    /**
     * Sets id 0x11 and uses RsaCryptoProvider, bound to BCFIPS in FIPS mode, for FIPS or platform
     * mode, else CryptoProviderAdapter; the key enters through setConfig and later size checks
     * read it back with getConfig.
     */
    public void initRsa(RsaKeyData keyParams) throws ProtocolException {
        algorithmId = 0x11;

        if (isFipsMode() || isPlatformMode()) {
            engine = new RsaCryptoProvider();

            if (isFipsMode()) {
                ((RsaCryptoProvider) engine).setProvider("BCFIPS");
            }
        } else {
            engine = new CryptoProviderAdapter();
        }

        rsaEngine().setConfig(keyParams);
    }

    /**
     * PKCS #1 v1.5 form: isOAEP false with no label or hashes.
     */
    public byte[] rsaEncrypt(byte[] input) throws ProtocolException {
        return rsaEncryptWith(input, false, null, null, null);
    }

    /**
     * FIPS mode checks both OAEP hashes with checkFipsHash, where a null or empty name passes, and
     * refuses v1.5 padding unless allowPkcs1InFips is set; other modes go straight to the engine.
     */
    public byte[] rsaEncryptWith(byte[] input, boolean isOAEP, byte[] label, String hash, String mgf1Hash) throws ProtocolException {
        if (isFipsMode()) {
            if (isOAEP) {
                checkFipsHash(hash);
                checkFipsHash(mgf1Hash);
            } else {
                if (!allowsPkcs1Encrypt()) {
                    throw new ProtocolException("RSA error: Could not encrypt with RSA: PKCS #1 v1.5 padding scheme is disallowed in FIPS compliance mode.");
                }
            }
        }

        return rsaEngine().encrypt(input, isOAEP, label, hash, mgf1Hash);
    }

    public byte[] rsaDecrypt(byte[] input) throws ProtocolException {
        return rsaDecryptWith(input, false, null, null, null);
    }

    public byte[] rsaDecryptWith(byte[] input, boolean isOAEP, byte[] label, String hash, String mgf1Hash) throws ProtocolException {
        if (isFipsMode()) {
            if (isOAEP) {
                checkFipsHash(hash);
                checkFipsHash(mgf1Hash);
            }

            // In FIPS mode the ciphertext is sized to the modulus byte length first: with a
            // 2048-bit key, 256 bytes are wanted, so 255 bytes gain a leading zero and 257 keep
            // their last 256; empty input is left as is by padToLength.
            if (input.length != getRsaModulusSize() / 8) {
                input = padToLength(getRsaModulusSize() / 8, input);
            }
        }

        return rsaEngine().decrypt(input, isOAEP, label, hash, mgf1Hash);
    }

    /**
     * Raw private-key RSA computed here with BigInteger rather than by the engine, and refused in
     * FIPS and platform modes. The precheck passes when either d with n, or p, q and qInv, are
     * present.
     */
    public byte[] rsaPrimitiveDecrypt(byte[] input) throws ProtocolException {
        if (isFipsMode()) {
            throw new ProtocolException("RSA Primitive Decrypt is not supported in FIPS mode");
        }

        if (isPlatformMode()) {
            throw new ProtocolException("RSA Primitive Decrypt is not supported in the platform implementation");
        }

        if (rsaEngine().getConfig().privateExponent == null || rsaEngine().getConfig().modulus == null) {
            if (rsaEngine().getConfig().primeP == null || rsaEngine().getConfig().primeQ == null || rsaEngine().getConfig().crtCoefficient == null) {
                throw new ProtocolException("RSA parameters not set (private key data missing).");
            }
        }

        // The input is read as an unsigned big-endian number.
        BigInteger modData = new BigInteger(1, input);
        BigInteger result;

        // CRT path, needing dp, dq, p, q and qInv: mp = c^dp mod p, mq = c^dq mod q, h = (mp −
        // mq)·qInv mod p, m = mq + q·h. BigInteger.mod never returns a negative value, so mp < mq
        // still yields a valid h. Tiny example with p=5, q=3, qInv=2: mp=4 and mq=1 give h=6 mod
        // 5=1 and m=1+3·1=4, which is 4 mod 5 and 1 mod 3.
        if (rsaEngine().getConfig().primeExponentP != null && rsaEngine().getConfig().primeExponentQ != null && rsaEngine().getConfig().primeP != null && rsaEngine().getConfig().primeQ != null && rsaEngine().getConfig().crtCoefficient != null) {
            BigInteger dpVal = new BigInteger(1, rsaEngine().getConfig().primeExponentP);
            BigInteger dqVal = new BigInteger(1, rsaEngine().getConfig().primeExponentQ);
            BigInteger pVal = new BigInteger(1, rsaEngine().getConfig().primeP);
            BigInteger qVal = new BigInteger(1, rsaEngine().getConfig().primeQ);
            BigInteger qInvVal = new BigInteger(1, rsaEngine().getConfig().crtCoefficient);
            BigInteger mp = modData.modPow(dpVal, pVal);
            BigInteger mq = modData.modPow(dqVal, qVal);
            BigInteger h = mp.subtract(mq).multiply(qInvVal).mod(pVal);

            result = mq.add(qVal.multiply(h));
        } else {
            // Without the full CRT set this falls back to c^d mod n, which needs d and n; a key
            // holding p, q and qInv but lacking dp or dq passes the precheck and is stopped here.
            if (rsaEngine().getConfig().privateExponent == null || rsaEngine().getConfig().modulus == null) {
                throw new ProtocolException("RSA parameters not set (private key data missing).");
            }

            BigInteger dVal = new BigInteger(1, rsaEngine().getConfig().privateExponent);
            BigInteger nVal = new BigInteger(1, rsaEngine().getConfig().modulus);

            result = modData.modPow(dVal, nVal);
        }

        // toByteArray gives the minimal two's-complement form, with a leading zero byte when the
        // top bit is set and fewer bytes than the modulus when the value is small, so the output
        // length varies.
        return result.toByteArray();
    }

    /**
     * FIPS mode needs a modulus of at least 2048 bits, and SHA1 is refused whenever
     * allowsSha1Signature is false, which happens only in FIPS mode. The name is compared after
     * upper-casing, so this test catches only the spelling SHA1.
     */
    public byte[] rsaSignStream(InputStream input, String hash, boolean isPSS, int saltSizeOrTrailerField) throws ProtocolException {
        if (isFipsMode() && getRsaModulusSize() < 2048) {
            throw new ProtocolException("RSA error: Could not generate signature: FIPS mode requires that the RSA modulus size for signature generation must be 2048 bits or more, but the size is only " + getRsaModulusSize() + " bits.");
        }

        if (!allowsSha1Signature()) {
            if (hash.toUpperCase().equals("SHA1")) {
                throw new ProtocolException("RSA error: Could not generate signature: SHA1 is disallowed in digital signature generation in FIPS compliant mode.");
            }
        }

        if (isFipsMode()) checkFipsHash(hash);

        // Only an RsaCryptoProvider engine, which initRsa installs in FIPS and platform mode,
        // handles streamed input; with the other engine an empty array is returned.
        if (rsaEngine() instanceof RsaCryptoProvider) {
            return ((RsaCryptoProvider) rsaEngine()).decryptFromStream(input, hash, isPSS, saltSizeOrTrailerField);
        } else {
            return new byte[0];
        }
    }

    /**
     * Same split as rsaSignStream: without an RsaCryptoProvider engine the result is false.
     */
    public boolean rsaVerifyStream(byte[] expectedSignature, InputStream input, String hash, boolean isPSS, int saltSizeOrTrailerField) throws ProtocolException {
        if (rsaEngine() instanceof RsaCryptoProvider) {
            return ((RsaCryptoProvider) rsaEngine()).verifyStream(expectedSignature, input, hash, isPSS, saltSizeOrTrailerField);
        } else {
            return false;
        }
    }

    /**
     * PKCS #1 v1.5 signature using the same hash for MGF1, salt value -1 and DigestInfo checking
     * on.
     */
    public byte[] rsaSign(byte[] input, String hash) throws ProtocolException {
        return rsaSignPadded(input, hash, false, hash, -1);
    }

    public byte[] rsaSignPadded(byte[] input, String hash, boolean isPSS, String mgf1Hash, int saltSizeOrTrailerField) throws ProtocolException {
        return rsaSignFull(input, hash, isPSS, mgf1Hash, saltSizeOrTrailerField, true);
    }

    /**
     * FIPS checks run in order: modulus size, SHA1 policy, hash list, then refusal of PSS; outside
     * FIPS mode the request goes to the engine with no checks here.
     */
    public byte[] rsaSignFull(byte[] input, String hash, boolean isPSS, String mgf1Hash, int saltSizeOrTrailerField, boolean checkASN) throws ProtocolException {
        if (CipherEngine.isFipsMode()) {
            if (getRsaModulusSize() < 2048) {
                throw new ProtocolException("RSA error: Could not generate signature: FIPS mode requires that the RSA modulus size for signature generation must be 2048 bits or more, but the size is only " + getRsaModulusSize() + " bits.");
            }

            if (!allowsSha1Signature()) {
                if (hash.toUpperCase().equals("SHA1")) {
                    throw new ProtocolException("RSA error: Could not generate signature: SHA1 is disallowed in digital signature generation in FIPS compliant mode.");
                }
            }

            checkFipsHash(hash);

            if (isPSS) {
                throw new ProtocolException("RSA error: PSS is not supported in FIPS mode.");
            }
        }

        return rsaEngine().sign(input, hash, isPSS, mgf1Hash, saltSizeOrTrailerField, checkASN);
    }

    /**
     * Same defaults as rsaSign: v1.5, MGF1 hash equal to hash, salt value -1, DigestInfo checked.
     */
    public boolean rsaVerify(byte[] input, byte[] expectedSignature, String hash) throws ProtocolException {
        return rsaVerifyFull(input, expectedSignature, hash, false, hash, -1, true);
    }

    /**
     * In FIPS mode PSS and unchecked DigestInfo are refused, and the first byte array is padded or
     * trimmed to the modulus byte length as in rsaDecryptWith.
     */
    public boolean rsaVerifyFull(byte[] input, byte[] expectedSignature, String hash, boolean isPSS, String mgf1Hash, int saltSizeOrTrailerField, boolean checkASN) throws ProtocolException {
        if (CipherEngine.isFipsMode()) {
            checkFipsHash(hash);

            if (isPSS) {
                throw new ProtocolException("RSA error: PSS is not supported in FIPS mode.");
            }

            if (!checkASN) {
                throw new ProtocolException("RSA error: FIPS crypto implementation requires checking DigestInfo.");
            }

            if (input.length != getRsaModulusSize() / 8) {
                input = padToLength(getRsaModulusSize() / 8, input);
            }
        }

        return rsaEngine().verify(input, expectedSignature, hash, isPSS, mgf1Hash, saltSizeOrTrailerField, checkASN);
    }

    /**
     * Counts the bytes after leading zero bytes, rounds that up to a multiple of 8 bytes and
     * converts to bits. A 257-byte modulus with one leading zero gives 256 → 32·8·8 = 2048, a
     * 255-byte one also gives 2048, and 129 significant bytes give 17·64 = 1088. An all-zero array
     * keeps its full length.
     */
    public static int rsaModulusBits(RsaKeyData params) {
        int size = params.modulus.length;
        for (int i = 0; i < params.modulus.length; i++) {
            if (params.modulus[i] != 0) {
                size = size - i;
                break;
            }
        }

        return ((size + 7) / 8) * 8 * 8;
    }

    public int getRsaModulusSize() {
        return rsaModulusBits(rsaEngine().getConfig());
    }

    /**
     * Follows initRsa's engine choice; the returned RsaKeyData can be passed to setRsaKey.
     */
    public static RsaKeyData generateRsaKey(int keySize) throws ProtocolException {
        if (isFipsMode() || isPlatformMode()) {
            RsaCryptoProvider engine = new RsaCryptoProvider();

            if (isFipsMode()) {
                engine.setProvider("BCFIPS");
            }

            return engine.generateKeyPair(keySize);
        } else {
            return new CryptoProviderAdapter().generateKeyPair(keySize);
        }
    }

    /**
     * Null or empty names pass, so optional OAEP and MGF1 hashes can be omitted. Names are
     * upper-cased and matched exactly, so SHA1, SHA256, SHA384, SHA512 and RAW pass while
     * spellings such as SHA-256 are refused.
     */
    public static void checkFipsHash(String hashName) throws ProtocolException {
        if (hashName == null || hashName.length() == 0) {
            return;
        }

        hashName = hashName.toUpperCase();

        if (!hashName.equals("SHA1") && !hashName.equals("SHA256") && !hashName.equals("SHA384") && !hashName.equals("SHA512") && !hashName.equals("RAW")) {
            throw new ProtocolException("RSA error: The hash algorithm is not supported in FIPS mode: " + hashName);
        }
    }

    /**
     * Same engine choice as initRsa: PlatformDsaEngine, bound to BCFIPS in FIPS mode, for FIPS or
     * platform mode, ProcessorAdapter otherwise; the id becomes 0x12.
     */
    public void initDsa(DsaKeyData keyParams) throws ProtocolException {
        algorithmId = 0x12;

        if (isFipsMode() || isPlatformMode()) {
            engine = new PlatformDsaEngine();

            if (isFipsMode()) {
                ((PlatformDsaEngine) engine).setAlgorithm("BCFIPS");
            }
        } else {
            engine = new ProcessorAdapter();
        }

        dsaEngine().initialize(keyParams);
    }

    /**
     * Uses signature style 0.
     */
    public byte[] dsaSign(byte[] input, String hashName) throws ProtocolException {
        return dsaSignWith(input, hashName, 0);
    }

    /**
     * In FIPS mode signing needs a 2048- or 3072-bit key as measured by getDsaKeySize, and SHA1 is
     * refused when allowsSha1Signature is false; style goes to the engine unchanged.
     */
    public byte[] dsaSignWith(byte[] input, String hashName, int style) throws ProtocolException {
        if (isFipsMode()) {
            if ((getDsaKeySize() != 2048) && (getDsaKeySize() != 3072)) {
                throw new ProtocolException("DSA error: Could not generate signature: FIPS mode requires that the DSA key size for signature generation must be 2048 or 3072 bits, but the size is " + getDsaKeySize() + " bits.");
            }
        }

        if (!allowsSha1Signature()) {
            if (hashName.toUpperCase().equals("SHA1")) {
                throw new ProtocolException("RSA error: Could not generate signature: SHA1 is disallowed in digital signature generation in FIPS compliant mode.");
            }
        }

        return dsaEngine().sign(input, hashName, style);
    }

    /**
     * FIPS mode also accepts 1024-bit keys when verifying.
     */
    public boolean dsaVerify(byte[] input, byte[] signature, String digestName) throws ProtocolException {
        if (isFipsMode()) {
            if ((getDsaKeySize() != 1024) && (getDsaKeySize() != 2048) && (getDsaKeySize() != 3072)) {
                throw new ProtocolException("DSA error: Could not verify signature: FIPS mode requires that the DSA key size for signature verification must be 1024, 2048 or 3072 bits, but the size is " + getDsaKeySize() + " bits.");
            }
        }

        return dsaEngine().verify(input, signature, digestName);
    }

    /**
     * Bit size from the length of p, adding 8 bits and rounding down to a multiple of 64: a
     * 128-byte p gives (1024+8)/64·64 = 1024, a 129-byte p with a leading sign byte gives
     * (1032+8)/64·64 = 1024, and 256 bytes give 2048.
     */
    public int getDsaKeySize() {
        return (((dsaEngine().getKeyData().p.length * 8) + 8) / 64) * 64;
    }

    /**
     * Id 0x16 covers Edwards and non-Edwards keys alike, and FIPS mode refuses only Edwards keys.
     * FIPS and platform mode use EcSignatureEngine, bound to BCFIPS in FIPS mode; other modes use
     * EcCryptoEngineAdapter.
     */
    public void initEdDsa(EcKeyParams keyParams) throws ProtocolException {
        algorithmId = 0x16;

        if (isFipsMode() || isPlatformMode()) {
            if (isFipsMode() && keyParams.isEdwards()) {
                throw new ProtocolException("EdDSA is unsupported in FIPS mode.");
            }

            engine = new EcSignatureEngine();

            if (isFipsMode()) {
                ((EcSignatureEngine) engine).setProvider("BCFIPS");
            }
        } else {
            engine = new EcCryptoEngineAdapter();
        }

        edDsaEngine().initEdDsa(keyParams);
    }

    public EcKeyParams getEdDsaKey() {
        return edDsaEngine().getParams();
    }

    public byte[] edSign(byte[] message) throws ProtocolException {
        return edSignContext(message, 0);
    }

    /**
     * setSize runs before sign so the context length is in place for this signature.
     */
    public byte[] edSignContext(byte[] message, int contextLength) throws ProtocolException {
        edDsaEngine().setSize(contextLength);
        return edDsaEngine().sign(message);
    }

    public boolean edVerify(byte[] message, byte[] sig) throws ProtocolException {
        return edDsaEngine().verify(message, sig);
    }

    /**
     * Signs with the context flag off and an empty context array.
     */
    public byte[] edSignDefault(byte[] message) throws ProtocolException {
        return edSignWith(message, false, new byte[0]);
    }

    public byte[] edSignWith(byte[] message, boolean isContext, byte[] context) throws ProtocolException {
        return edDsaEngine().signWithFlag(message, isContext, context);
    }

    public boolean edVerifyDefault(byte[] message, byte[] sig) throws ProtocolException {
        return edVerifyWith(message, sig, false, new byte[0]);
    }

    public boolean edVerifyWith(byte[] message, byte[] sig, boolean isContext, byte[] context) throws ProtocolException {
        return edDsaEngine().verifyWithFlag(message, sig, isContext, context);
    }

    /**
     * Builds a throwaway engine from the private key and derives with exchange type 99 and three
     * empty byte arrays; ProtocolException is rethrown as ProviderException.
     */
    public static byte[] ecdhDerive(EcKeyParams privateKey, EcKeyParams publicKey) {
        try {
            CipherEngine engine = new CipherEngine();

            engine.initEdDsa(privateKey);

            return engine.ecdhDeriveWith(publicKey, 99, new byte[0], new byte[0], new byte[0]);
        } catch (ProtocolException ex) {
            throw new ProviderException(ex);
        }
    }

    public byte[] ecdhDeriveWith(EcKeyParams publicKey, int exchangeType, byte[] otherInfo, byte[] recvNonce, byte[] peerNonce) throws ProtocolException {
        return edDsaEngine().deriveKeyInt(publicKey, exchangeType, otherInfo, recvNonce, peerNonce);
    }

    /**
     * A null or empty kdfType falls back to SHA256 before the engine derives the key.
     */
    public byte[] ecKdf(EcKeyParams publicKey, String kdfType, byte[] otherInfo, byte[] partyVData, byte[] partyUData, byte[] psLabel, byte[] extraLabel) throws ProtocolException {
        if (kdfType == null || kdfType.length() == 0) kdfType = "SHA256";
        return edDsaEngine().deriveKeyString(publicKey, kdfType, otherInfo, partyVData, partyUData, psLabel, extraLabel);
    }

    /**
     * The raw point agreement is computed directly by EcCryptoEngine, so it is refused in FIPS and
     * platform modes and for Edwards keys; the private key comes from the engine this instance was
     * initialised with.
     */
    public byte[][] ecdhRawSecret(EcKeyParams publicKey) throws ProtocolException {
        if (isFipsMode() || isPlatformMode()) {
            throw new ProtocolException("ECDH error: The raw agreement is not supported in platform implementations.");
        }

        if (getEdDsaKey().isEdwards()) {
            throw new ProtocolException("ECDH error: The raw agreement is not supported for EdDSA.");
        }

        return EcCryptoEngine.computePoints(getEdDsaKey().privateKey, EcKeyParameters.of(publicKey), false);
    }

    /**
     * In FIPS mode curve ids 3 and 4 are refused with the EdDSA message; otherwise the generator
     * is chosen by mode the same way initEdDsa chooses its engine.
     */
    public static EcKeyParams generateEdDsaKey(int curveId) throws ProtocolException {
        if (isFipsMode() || isPlatformMode()) {
            if (isFipsMode() && (curveId == 3 || curveId == 4)) {
                throw new ProtocolException("EdDSA is unsupported in FIPS mode.");
            }

            EcSignatureEngine engine = new EcSignatureEngine();

            if (isFipsMode()) {
                engine.setProvider("BCFIPS");
            }

            return engine.generateKey(curveId);
        } else {
            return new EcCryptoEngineAdapter().generate(curveId);
        }
    }

    /**
     * Runs initSymmetricWith with no extra parameters.
     */
    public void initSymmetric(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode) throws ProtocolException {
        initSymmetricWith(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode, "");
    }

    /**
     * validateSymmetric checks the lowercased name and the key and IV byte lengths before the id
     * and engine change, so a request it rejects leaves the previous engine in place.
     */
    public void initSymmetricWith(String transformName, byte[] keyBytes, byte[] ivBytes, boolean isEncryption, int cipherMode, int paddingMode, String extraParameters) throws ProtocolException {
        final String requestedName = transformName;
        transformName = transformName.toLowerCase();

        this.validateSymmetric(transformName, keyBytes.length, ivBytes.length, cipherMode, paddingMode, extraParameters);
        this.algorithmId = cipherId(transformName);

        // FIPS uses SymmetricAlgorithmSetup; platform mode refuses the AES-GCM skip-tag option and
        // unsupported combinations and uses CipherSupport; BC mode uses CipherSetup; the automatic
        // branch uses CipherSetup when the skip-tag option is set or the platform lacks the
        // combination, else CipherSupport.
        if (isFipsMode()) {
            engine = new SymmetricAlgorithmSetup();
        } else if (isPlatformMode()) {
            if (extraParameters.contains("AESGCMSkipVerifyAuthTag=true")) {
                throw new ProtocolException("Cloud not skip verifying the authentication tag of AES-GCM in platform implementations.");
            }

            if (!isSupportedCipher(transformName, keyBytes.length, ivBytes.length, cipherMode, paddingMode, extraParameters)) {
                throw new ProtocolException("Could not create symmetric algorithm: " + "\"" + requestedName + "\" is not supported in platform implementations.");
            }

            engine = new CipherSupport();
        } else if (isBcMode()) {
            engine = new CipherSetup();
        } else {
            if (extraParameters.contains("AESGCMSkipVerifyAuthTag=true")) {
                engine = new CipherSetup();
            } else if (isSupportedCipher(transformName, keyBytes.length, ivBytes.length, cipherMode, paddingMode, extraParameters)) {
                engine = new CipherSupport();
            } else {
                engine = new CipherSetup();
            }
        }

        // A CertificateParseException from the engine is rethrown as ProtocolException carrying
        // its message.
        try {
            symmetricEngine().writeRecord(transformName, keyBytes, ivBytes, isEncryption, cipherMode, paddingMode, extraParameters);
        } catch (CertificateParseException e) {
            throw new ProtocolException(e, e.getMessage());
        }
    }

    public byte[] symEncrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symmetricEngine().encode(inp, pos, len, isFinal);
    }

    public byte[] symDecrypt(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symmetricEngine().decode(inp, pos, len, isFinal);
    }

    public void symInitIv(byte[] iv, int pos, byte[] aad) throws ProtocolException {
        symInitIvWith(iv, pos, aad, false);
    }

    public void symInitIvWith(byte[] iv, int pos, byte[] aad, boolean isParital) throws ProtocolException {
        symmetricEngine().initAead(iv, pos, aad, isParital);
    }

    public byte[] symEncryptTag(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symmetricEngine().encodeWithTag(inp, pos, len, isFinal);
    }

    public byte[] symDecryptTag(byte[] inp, int pos, int len, boolean isFinal) throws Exception {
        return symmetricEngine().decodeWithTag(inp, pos, len, isFinal);
    }

    /**
     * Checks made before any engine exists: the name must map to an id, DES (id 1) needs
     * allowWeakAlgorithms in every mode, and in FIPS mode only the aes family (id 0), aes-gcm
     * (0xF) and, with allow3DESInFips set, 3des pass. The local algorithmId shadows the field and
     * is never stored.
     */
    private void validateSymmetric(String name, int keyLen, int ivLen, int cipherMode, int paddingMode, String extraParameters) throws ProtocolException {
        boolean skipVerifyTag = extraParameters.contains("AESGCMSkipVerifyAuthTag=true");
        int algorithmId = CipherEngine.cipherId(name);

        if (algorithmId == -1) {
            throw new ProtocolException("Could not create symmetric algorithm: " + "\"" + name + "\" not supported.");
        }

        if (algorithmId == 1 && !CipherEngine.allowsDes()) {
            throw new ProtocolException("DES is deprecated.");
        }

        if (isFipsMode()) {
            if (skipVerifyTag) {
                throw new ProtocolException("Cloud not skip verifying the authentication tag of AES-GCM in FIPS compliance mode.");
            }

            if (algorithmId != 0 && algorithmId != 0xF && !(algorithmId == 2 && CipherEngine.allowsLegacyCipher())) {
                throw new ProtocolException("Symmetric algorithm " + "\"" + name + "\" is not supported in FIPS compliance mode.");
            }

            // Cipher modes 5 and 7 are refused outright in FIPS mode, and mode 3 when the extra
            // parameters contain FeedbackSize=8.
            if (cipherMode == 5) {
                throw new ProtocolException("CipherMode CTS is not supported in FIPS compliance mode.");
            }

            if (cipherMode == 3) {
                if (extraParameters.contains("FeedbackSize=8")) {
                    throw new ProtocolException("CipherMode 8OFB is not supported in FIPS compliance mode.");
                }
            }

            if (cipherMode == 7) {
                throw new ProtocolException("CipherMode XTS is not supported in Java FIPS compliance mode.");
            }

            // These padding rules skip aes-gcm: padding mode 3 is refused, and any padding mode
            // other than 1 is accepted only with cipher mode 1 or 2. So padding 2 with mode 1
            // passes, padding 2 with mode 4 throws, and padding 1 with mode 4 passes.
            if (algorithmId != 0xF) {
                if (paddingMode == 3) {
                    throw new ProtocolException("PaddingMode Zeros is not supported in Java FIPS compliance mode.");
                }

                if (!(paddingMode == 1) && !(cipherMode == 1) && !(cipherMode == 2)) {
                    throw new ProtocolException("PaddingMode PKCS7/ANSIX923/ISO10126 is not supported when CipherMode is not CBC or ECB in Java FIPS compliance mode.");
                }
            }
        }
    }

    /**
     * FIPS and platform modes hand the work to ModExpUtil, naming BCFIPS in FIPS mode. Otherwise
     * ret[0] is a random number of randomBitSize/8 bytes (2048 bits → 256 bytes; bits short of a
     * whole byte are dropped) and ret[1] = modulus^ret[0] mod exponent.
     */
    public static BigInteger[] modExpRandom(BigInteger modulus, BigInteger exponent, int randomBitSize) throws ProtocolException {
        if (isFipsMode() || isPlatformMode()) {
            return ModExpUtil.generateDhKeyPair(modulus, exponent, randomBitSize, isFipsMode() ? "BCFIPS" : "");
        } else {
            BigInteger[] ret = new BigInteger[2];

            ret[0] = new BigInteger(1, CipherEngine.randomBytes(randomBitSize / 8));
            ret[1] = modulus.modPow(ret[0], exponent);

            return ret;
        }
    }

    /**
     * Outside FIPS and platform modes the result is computed directly as modulus^exponent mod p.
     */
    public static BigInteger modPow(BigInteger modulus, BigInteger exponent, BigInteger p, BigInteger r) throws ProtocolException {
        if (isFipsMode() || isPlatformMode()) {
            return new BigInteger(1, ModExpUtil.computeSharedSecret(modulus, exponent, p, r, isFipsMode() ? "BCFIPS" : ""));
        } else {
            return modulus.modPow(exponent, p);
        }
    }

    /**
     * A null destination or zero length does nothing. Filling the whole array goes straight to the
     * generator; a sub-range is drawn into a temporary buffer and copied in, with length cut to
     * what fits after index, so a 10-byte array with index 6 and length 8 receives 4 bytes at
     * positions 6 to 9.
     */
    public void fillRandom(byte[] destArray, int index, int length) {
        if (destArray == null || length == 0) {
            return;
        }

        if (index == 0 && length == destArray.length) {
            randomEngine().nextBytes(destArray);
        } else {
            length = Math.min(length, (destArray.length - index));
            byte[] buf = new byte[length];

            randomEngine().nextBytes(buf);
            System.arraycopy(buf, 0, destArray, index, length);
        }
    }

    /**
     * Marks the instance as a random generator (0x38). hash_drbg, in any case, builds a HashDrbg
     * and is refused in FIPS mode; any other name builds a SecureRandomFiller, bound to BCFIPS in
     * FIPS mode, with data passed through as given.
     */
    public void initDrbg(String drbgName, byte[] data) {
        this.algorithmId = 0x38;

        if (drbgName.toLowerCase().equals("hash_drbg")) {
            if (isFipsMode()) {
                throw new ProviderException("Hash_DRBG is not supported in FIPS mode.");
            }

            // A HashDrbg constructor failure is ignored and engine keeps its old value; on a fresh
            // shared instance it stays uninitialised, so the next fillRandomBytes call tries
            // again.
            try {
                engine = new HashDrbg();
            } catch (ProtocolException exp) {
                // Ignore
            }
        } else {
            engine = new SecureRandomFiller(false, isFipsMode() ? "BCFIPS" : null, data);
        }
    }

    /**
     * Allocates and fills a new array of size bytes from the shared generator for the current
     * mode.
     */
    public static byte[] randomBytes(int size) {
        byte[] res = new byte[size];

        CipherEngine.fillRandomBytes(res, 0, size);
        return res;
    }

    /**
     * Picks one of the three shared instances: Hash_DRBG when rngAlgorithm is 2 (refused in FIPS
     * mode), the FIPS generator in FIPS mode, else the plain one. Each is set up on first use
     * under a lock on itself, with isUninitialized checked again inside the lock so concurrent
     * first callers do not both initialise it.
     */
    public static void fillRandomBytes(byte[] destArray, int index, int length) {
        if (CryptoConfigBase.rngAlgorithm == 2) {
            if (isFipsMode()) {
                throw new ProviderException("Hash_DRBG is not supported in FIPS mode.");
            }

            if (drbgInstance.isUninitialized()) {
                synchronized (drbgInstance) {
                    if (drbgInstance.isUninitialized()) {
                        drbgInstance.initDrbg("hash_drbg", null);
                    }
                }
            }

            drbgInstance.fillRandom(destArray, index, length);
        } else if (isFipsMode()) {
            if (fipsRandom.isUninitialized()) {
                synchronized (fipsRandom) {
                    if (fipsRandom.isUninitialized()) {
                        fipsRandom.initDrbg("rng", null);
                    }
                }
            }
            fipsRandom.fillRandom(destArray, index, length);
        } else {
            if (plainRandom.isUninitialized()) {
                synchronized (plainRandom) {
                    if (plainRandom.isUninitialized()) {
                        plainRandom.initDrbg("rng", null);
                    }
                }
            }
            plainRandom.fillRandom(destArray, index, length);
        }
    }

    /**
     * Packs four random bytes big-endian and clears the sign bit, giving a value in 0..2^31−1;
     * bytes 80 00 00 01 give 0x80000001 and then 1.
     */
    public static int nextRandomInt() {
        byte[] tmp = randomBytes(4);
        int result = 0;

        for (int i = 0; i < 4; i++) {
            result = (result << 8) + (tmp[i] & 0xFF);
        }

        result = result & 0x7FFFFFFF;
        return result;
    }

    /**
     * For a power-of-two bound, (bound·r) >> 31 keeps the top bits of r: bound 8 with r = 2^30
     * gives 4, and a bound of 0 also takes this branch and returns 0. Otherwise r = u mod bound,
     * and u − r + m overflows negative exactly when u lies in the last incomplete run of bound
     * values below 2^31, so that draw is rejected. With bound 10, u = 2147483645 gives r = 5, and
     * 2147483640 + 9 overflows.
     */
    public static int nextRandomBounded(int bound) {
        int r = nextRandomInt();
        int m = bound - 1;

        if ((bound & m) == 0) {
            r = (int) ((bound * (long) r) >> 31);
        } else {
            for (int u = r; (u - (r = u % bound) + m) < 0; u = nextRandomInt()) {
                // Draw again until the value is free of modulo bias
            }
        }

        return r;
    }

    /**
     * The name is upper-cased and, in FIPS or platform mode, becomes the JCA algorithm
     * PBKDF2with<name>, e.g. SHA256 → PBKDF2withSHA256, taken from the BCFIPS provider in FIPS
     * mode. keyLengthByBytes is converted to bits for PBEKeySpec.
     */
    public static byte[] pbkdf2(String algorithmName, byte[] passwordBytes, byte[] saltBytes, int hashIter, int keyLengthByBytes) throws ProtocolException {
        algorithmName = algorithmName.toUpperCase();

        if (isFipsMode() || isPlatformMode()) {
            // FIPS minimums are 16 salt bytes and 14 password bytes; the password must also be
            // valid UTF-8 because PBEKeySpec takes characters.
            if (isFipsMode() && saltBytes.length < 16) {
                throw new ProtocolException("Salt too short. FIPS mode requires that salt must be at least 16 bytes (128 bits), but the salt is only " + saltBytes.length + " bytes.");
            }

            try {
                if (isFipsMode() && passwordBytes.length < 14) {
                    throw new ProtocolException("Password too short. FIPS mode requires that passwords must be at least 14 bytes (112 bits), but the password is only " + passwordBytes.length + " bytes.");
                }

                if (!StringUtil.isValidUtf8(passwordBytes)) {
                    throw new ProtocolException("PBKDF2 requires a UTF8 password string.");
                }

                String password = StringUtil.decodeUtf8(passwordBytes);
                SecretKeyFactory skf = isFipsMode()
                        ? SecretKeyFactory.getInstance("PBKDF2with" + algorithmName, "BCFIPS")
                        : SecretKeyFactory.getInstance("PBKDF2with" + algorithmName);
                PBEKeySpec ks = new PBEKeySpec(password.toCharArray(), saltBytes, hashIter, keyLengthByBytes * 8);
                SecretKey key = skf.generateSecret(ks);

                return key.getEncoded();
            } catch (Exception exp) {
                throw new ProtocolException(exp.getMessage());
            }
        } else {
            Pbkdf2 kdf = new Pbkdf2();

            kdf.setMacAlgorithm(algorithmName);
            kdf.setKeyLength(keyLengthByBytes * 8);
            kdf.setSalt(passwordBytes);
            kdf.setIterations(hashIter);
            kdf.setInputKey(saltBytes);
            return kdf.deriveKey();
        }
    }

    /**
     * Short form with an empty secret and empty associated data.
     */
    public static byte[] argon2(int type, byte[] password, byte[] salt, int passes, int memory, int parallelism, int length) throws ProtocolException {
        return argon2(type, password, salt, passes, memory, parallelism, length, new byte[0], new byte[0]);
    }

    /**
     * Available only outside FIPS and platform modes; type is a value from argon2Type (0 Argon2d,
     * 1 Argon2i, 2 Argon2id) and length is the tag length handed to the hasher.
     */
    public static byte[] argon2(int type, byte[] password, byte[] salt, int passes, int memory, int parallelism, int length, byte[] secret, byte[] associateData) throws ProtocolException {
        if (isFipsMode()) {
            throw new ProtocolException("Argon2 is not supported in FIPS mode.");
        }

        if (isPlatformMode()) {
            throw new ProtocolException("Argon2 is not supported in this implementation.");
        }

        Argon2Hasher hasher = new Argon2Hasher();

        hasher.setVersion(type);
        hasher.setPasses(passes);
        hasher.setMemoryCost(memory);
        hasher.setParallelism(parallelism);
        hasher.setTagLength(length);
        hasher.setPassword(salt);
        hasher.setSecret(secret);
        hasher.setAssociatedData(associateData);

        return hasher.hash(password, 0, password.length);
    }

    /**
     * Tries Argon2d, Argon2i and Argon2id in that order through StringUtil.matchesAlgorithmName;
     * anything else throws.
     */
    public static int argon2Type(String typeString) throws ProtocolException {
        if (StringUtil.matchesAlgorithmName(typeString, "Argon2d")) {
            return 0;
        } else if (StringUtil.matchesAlgorithmName(typeString, "Argon2i")) {
            return 1;
        } else if (StringUtil.matchesAlgorithmName(typeString, "Argon2id")) {
            return 2;
        } else {
            throw new ProtocolException("Unsupported Argon2 type.");
        }
    }

    public byte[] getUmacTag() {
        return umacEngine().getTag();
    }

    /**
     * Refused in FIPS and platform modes. A new UmacEngine is built only when the instance is not
     * already UMAC, so re-keying an existing UMAC instance reuses its engine through init.
     */
    public void initUmac(byte[] keyBytes, int bitLength) throws ProtocolException {
        if (!supportsUmac()) {
            throw new ProtocolException("UMAC is not supported in " + (isFipsMode() ? "FIPS mode." : "this implementation."));
        }

        if (this.algorithmId != 0x37) {
            engine = new UmacEngine();
        }

        this.algorithmId = 0x37;

        umacEngine().init(keyBytes, bitLength);
    }

    public void updateUmac(byte[] inp, int startPos, int len) throws ProtocolException {
        umacEngine().update(inp, startPos, len);
    }

    public void finishUmac(byte[] nonce) throws ProtocolException {
        umacEngine().finish(nonce);
    }

    /**
     * Answers from supportCache after the first probe per id. Digest names are tried first, then
     * HMAC names through macId, which ignores hyphens; a name that is neither throws
     * ProviderException, which initDigest and initHmac avoid by validating the name beforehand.
     */
    public static boolean isSupportedDigestOrMac(String digestName) {
        int digestId = digestId(digestName);

        if (digestId != -1) {
            // The lock covers both probe and store, so each id is probed once even when first
            // callers race.
            synchronized (supportCache) {
                if (supportCache[digestId] == 0) {
                    supportCache[digestId] = (PlatformDigestEngine.isSupported(digestName)) ? (byte) 1 : (byte) 2;
                }

                return (supportCache[digestId] == 1);
            }
        } else {
            int macId = macId(digestName);

            if (macId != -1) {
                synchronized (supportCache) {
                    if (supportCache[macId] == 0) {
                        supportCache[macId] = (MacCalculator.isAvailable(digestName)) ? (byte) 1 : (byte) 2;
                    }

                    return (supportCache[macId] == 1);
                }
            } else {
                throw new ProviderException(digestName + " is not supported.");
            }
        }
    }

    /**
     * Cipher modes 5 and 6 qualify only with padding mode 1. The feedback size defaults to the IV
     * length in bits, so a 16-byte IV gives 128.
     */
    public static boolean isSupportedCipher(String transformName, int keyLen, int ivLen, int cipherMode, int paddingMode, String extraParameters) {
        transformName = transformName.toLowerCase();

        if (cipherMode == 6 || cipherMode == 5) {
            if (paddingMode != 1) {
                // Cipher modes 5 (CTS) and 6 are only supported with padding mode 1
                return false;
            }
        }

        int feedbackSize = ivLen * 8;

        if ((cipherMode == 4 || cipherMode == 3) && extraParameters.contains("FeedbackSize")) {
            // For modes 3 and 4, a FeedbackSize value in the extra parameters overrides the
            // default: the digits are read from one character past the key, so FeedbackSize=8
            // yields 8.
            int sizeIdx = extraParameters.indexOf("FeedbackSize") + "FeedbackSize".length() + 1;
            int endIdx = sizeIdx;

            while (endIdx < extraParameters.length() && extraParameters.charAt(endIdx) >= '0' && extraParameters.charAt(endIdx) <= '9') {
                endIdx++;
            }

            feedbackSize = Integer.parseInt(extraParameters.substring(sizeIdx, endIdx));
        }

        return CipherSupport.isSupported(transformName, cipherMode, paddingMode, keyLen, feedbackSize, null);
    }

    /**
     * Capability switches derived from the mode flags. DSA, ECDH, EdDSA, Argon2 and UMAC are
     * reported only outside both FIPS and platform mode, while 3DES, PKCS #1 encryption and SHA1
     * signatures are allowed outside FIPS mode or when the matching CryptoConfigBase override is
     * set.
     */
    public static boolean isNonFips() {
        return !isFipsMode();
    }

    public static boolean supportsDsa() {
        return !isFipsMode() && !isPlatformMode();
    }

    public static boolean supportsEcdh() {
        return !isFipsMode() && !isPlatformMode();
    }

    public static boolean isNonFipsRng() {
        return !isFipsMode();
    }

    public static boolean supportsEdDsa() {
        return !isFipsMode() && !isPlatformMode();
    }

    public static boolean supportsArgon2() {
        return !isFipsMode() && !isPlatformMode();
    }

    public static boolean allowsDes() {
        // DES depends only on allowWeakAlgorithms, in every mode.
        return CryptoConfigBase.allowWeakAlgorithms;
    }

    public static boolean allowsLegacyCipher() {
        return !isFipsMode() || CryptoConfigBase.allow3DESInFips;
    }

    public static boolean isNonFipsDigest() {
        return !isFipsMode();
    }

    public static boolean supportsUmac() {
        return !isFipsMode() && !isPlatformMode();
    }

    public static boolean allowsPkcs1Encrypt() {
        return !isFipsMode() || CryptoConfigBase.allowPkcs1InFips;
    }

    public static boolean allowsSha1Signature() {
        return !isFipsMode() || CryptoConfigBase.allowSha1InFips;
    }

    /**
     * SHA-1 and SHA-2 names are accepted bare or hyphenated, and SHA-3 names with an underscore or
     * hyphen; ripemd160 has three spellings and the rest one each. Unknown names give -1, which
     * the name checks turn into errors.
     */
    private static int digestId(String digestName) {
        digestName = digestName.toLowerCase();

        if (digestName.equals("sha1") || digestName.equals("sha-1")) {
            return 0x17;
        } else if (digestName.equals("md5")) {
            return 0x18;
        } else if (digestName.equals("sha256") || digestName.equals("sha-256")) {
            return 0x19;
        } else if (digestName.equals("sha224") || digestName.equals("sha-224")) {
            return 0x1A;
        } else if (digestName.equals("sha512") || digestName.equals("sha-512")) {
            return 0x1B;
        } else if (digestName.equals("sha512/224") || digestName.equals("sha-512/224")) {
            return 0x1C;
        } else if (digestName.equals("sha512/256") || digestName.equals("sha-512/256")) {
            return 0x1D;
        } else if (digestName.equals("sha384") || digestName.equals("sha-384")) {
            return 0x1E;
        } else if (digestName.equals("sha3_224") || digestName.equals("sha3-224")) {
            return 0x23;
        } else if (digestName.equals("sha3_256") || digestName.equals("sha3-256")) {
            return 0x24;
        } else if (digestName.equals("sha3_384") || digestName.equals("sha3-384")) {
            return 0x25;
        } else if (digestName.equals("sha3_512") || digestName.equals("sha3-512")) {
            return 0x26;
        } else if (digestName.equals("keccak224")) {
            return 0x29;
        } else if (digestName.equals("keccak256")) {
            return 0x2A;
        } else if (digestName.equals("keccak384")) {
            return 0x2B;
        } else if (digestName.equals("keccak512")) {
            return 0x2C;
        } else if (digestName.equals("shake128")) {
            return 0x27;
        } else if (digestName.equals("shake256")) {
            return 0x28;
        } else if (digestName.equals("md4")) {
            return 0x20;
        } else if (digestName.equals("md2")) {
            return 0x21;
        } else if (digestName.equals("md5sha1")) {
            return 0x22;
        } else if (digestName.equals("blake2b")) {
            return 0x2D;
        } else if (digestName.equals("blake2s")) {
            return 0x2E;
        } else if (digestName.equals("ripemd160") || digestName.equals("ripemd-160") || digestName.equals("md160")) {
            return 0x1F;
        } else {
            return -1;
        }
    }

    private static int macId(String algorithmName) {
        // Hyphens are removed first, so HMAC-SHA256 and hmacsha256 both give 0x31. sha512 maps to
        // 0x33 and sha384 to 0x34, the same pairing macSizeById uses.
        algorithmName = algorithmName.toLowerCase().replace("-", "");

        if (algorithmName.equals("hmacsha1")) {
            return 0x2F;
        } else if (algorithmName.equals("hmacmd5")) {
            return 0x30;
        } else if (algorithmName.equals("hmacsha256")) {
            return 0x31;
        } else if (algorithmName.equals("hmacsha224")) {
            return 0x32;
        } else if (algorithmName.equals("hmacsha384")) {
            return 0x34;
        } else if (algorithmName.equals("hmacsha512")) {
            return 0x33;
        } else if (algorithmName.equals("hmacripemd160")) {
            return 0x35;
        } else if (algorithmName.equals("hmacblake2s")) {
            return 0x36;
        } else {
            return -1;
        }
    }

    private static int cipherId(String transformName) {
        transformName = transformName.toLowerCase();

        // aes, aes-ccm and aes-ocb share id 0, so the id alone cannot tell them apart and
        // cipherName(0) returns aes.
        if (transformName.equals("aes") || transformName.equals("aes-ccm") || transformName.equals("aes-ocb")) {
            return 0x00;
        } else if (transformName.equals("3des") || transformName.equals("tripledes")) {
            return 0x02;
        } else if (transformName.equals("des")) {
            return 0x01;
        } else if (transformName.equals("rc2")) {
            return 0x08;
        } else if (transformName.equals("cast5") || transformName.equals("cast128")) {
            return 0x03;
        } else if (transformName.equals("blowfish")) {
            return 0x04;
        } else if (transformName.equals("twofish")) {
            return 0x05;
        } else if (transformName.equals("idea")) {
            return 0x06;
        } else if (transformName.equals("rc4") || transformName.equals("arcfour")) {
            return 0x07;
        } else if (transformName.equals("tea")) {
            return 0x09;
        } else if (transformName.equals("xtea") || transformName.equals("blocktea")) {
            return 0x0A;
        } else if (transformName.equals("xxtea") || transformName.equals("correctedblocktea")) {
            return 0x0B;
        } else if (transformName.equals("rijndael")) {
            return 0x0C;
        } else if (transformName.equals("chacha20")) {
            return 0x0D;
        } else if (transformName.equals("salsa20")) {
            return 0x0E;
        } else if (transformName.equals("aes-gcm")) {
            return 0x0F;
        } else if (transformName.equals("chacha20-poly1305")) {
            return 0x10;
        } else {
            return -1;
        }
    }

    /**
     * Inverse of cipherId for the first spelling of each name; an unlisted id gives a name that
     * matches none of the size tables, so lookups through it return -1.
     */
    private static String cipherName(int id) {
        if (id == 0x00) {
            return "aes";
        } else if (id == 0x02) {
            return "3des";
        } else if (id == 0x01) {
            return "des";
        } else if (id == 0x08) {
            return "rc2";
        } else if (id == 0x03) {
            return "cast5";
        } else if (id == 0x04) {
            return "blowfish";
        } else if (id == 0x05) {
            return "twofish";
        } else if (id == 0x06) {
            return "idea";
        } else if (id == 0x07) {
            return "rc4";
        } else if (id == 0x09) {
            return "tea";
        } else if (id == 0x0A) {
            return "xtea";
        } else if (id == 0x0B) {
            return "xxtea";
        } else if (id == 0x0C) {
            return "rijndael";
        } else if (id == 0x0D) {
            return "chacha20";
        } else if (id == 0x0E) {
            return "salsa20";
        } else if (id == 0x0F) {
            return "aes-gcm";
        } else if (id == 0x10) {
            return "chacha20-poly1305";
        } else {
            return "";
        }
    }

    /**
     * Key size in bits per name, e.g. aes 256, 3des 128, des 64; unknown names give -1.
     */
    public static int cipherKeySize(String name) {
        name = name.toLowerCase();

        if (name.equals("aes") || name.equals("aes-ccm") || name.equals("aes-ocb")) {
            return 256;
        } else if (name.equals("3des") || name.equals("tripledes")) {
            return 128;
        } else if (name.equals("des")) {
            return 64;
        } else if (name.equals("rc2")) {
            return 64;
        } else if (name.equals("cast5") || name.equals("cast128")) {
            return 128;
        } else if (name.equals("blowfish")) {
            return 128;
        } else if (name.equals("twofish")) {
            return 256;
        } else if (name.equals("idea")) {
            return 128;
        } else if (name.equals("rc4") || name.equals("arcfour")) {
            return 128;
        } else if (name.equals("tea")) {
            return 128;
        } else if (name.equals("xtea") || name.equals("blocktea")) {
            return 128;
        } else if (name.equals("xxtea") || name.equals("correctedblocktea")) {
            return 128;
        } else if (name.equals("rijndael")) {
            return 256;
        } else if (name.equals("chacha20")) {
            return 256;
        } else if (name.equals("salsa20")) {
            return 256;
        } else if (name.equals("aes-gcm")) {
            return 256;
        } else if (name.equals("chacha20-poly1305")) {
            return 256;
        } else {
            return -1;
        }
    }

    public static int cipherKeyLength(int id) {
        return cipherKeySize(cipherName(id));
    }

    /**
     * Block sizes in bits; the stream ciphers chacha20 and salsa20 report 512 and rc4 reports 64,
     * while unknown names give -1.
     */
    public static int cipherBlockSize(String name) {
        name = name.toLowerCase();

        if (name.equals("aes") || name.equals("aes-ccm") || name.equals("aes-ocb")) {
            return 128;
        } else if (name.equals("3des") || name.equals("tripledes")) {
            return 64;
        } else if (name.equals("des")) {
            return 64;
        } else if (name.equals("rc2")) {
            return 64;
        } else if (name.equals("cast5") || name.equals("cast128")) {
            return 64;
        } else if (name.equals("blowfish")) {
            return 64;
        } else if (name.equals("twofish")) {
            return 128;
        } else if (name.equals("idea")) {
            return 64;
        } else if (name.equals("rc4") || name.equals("arcfour")) {
            return 64;
        } else if (name.equals("tea")) {
            return 64;
        } else if (name.equals("xtea") || name.equals("blocktea")) {
            return 64;
        } else if (name.equals("xxtea") || name.equals("correctedblocktea")) {
            return 64;
        } else if (name.equals("rijndael")) {
            return 128;
        } else if (name.equals("chacha20")) {
            return 512;
        } else if (name.equals("salsa20")) {
            return 512;
        } else if (name.equals("aes-gcm")) {
            return 128;
        } else if (name.equals("chacha20-poly1305")) {
            return 128;
        } else {
            return -1;
        }
    }

    public static boolean isKeyLengthValid(String cipherName, int keyLength) {
        return isKeyLengthValidFor(cipherId(cipherName), keyLength);
    }

    /**
     * Each id sets a min, max and step; the value must lie in [min, max] and, when step is
     * non-zero, be a multiple of it. rc4, chacha20, chacha20-poly1305 and salsa20 (0x07, 0x0D,
     * 0x10, 0x0E) skip the test and always pass. rijndael (0x0C) accepts 128, 192 and 256, xxtea
     * (0x0B) accepts 64, 96 and upward in steps of 32, and an unlisted id keeps zero bounds and
     * accepts only 0.
     */
    public static boolean isKeyLengthValidFor(int id, int keyLength) {
        int min = 0;
        int max = 0;
        int stepSize = 0;

        if (id == 0x00 || id == 0x0F) {
            min = 128;
            max = 128;
            stepSize = 0;
        } else if (id == 0x01) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x06) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x08) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x07) {
            min = 8;
            max = 2048;
            stepSize = 8;
        } else if (id == 0x02) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x04) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x05) {
            min = 128;
            max = 128;
            stepSize = 0;
        } else if (id == 0x03) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x09) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x0A) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x0B) {
            min = 64;
            max = Integer.MAX_VALUE;
            stepSize = 32;
        } else if (id == 0x0C) {
            min = 128;
            max = 256;
            stepSize = 64;
        } else if (id == 0x0D) {
            min = 512;
            max = 512;
            stepSize = 0;
        } else if (id == 0x10) {
            min = 512;
            max = 512;
            stepSize = 0;
        } else if (id == 0x0E) {
            min = 512;
            max = 512;
            stepSize = 0;
        }

        if (id != 0x07 && id != 0x0D && id != 0x10 && id != 0x0E && (keyLength < min || keyLength > max || (stepSize != 0 && (keyLength % stepSize) != 0))) {
            return false;
        }

        return true;
    }

    public static boolean isIvLengthValid(String name, int ivLength) {
        return isIvLengthValidFor(cipherId(name), ivLength);
    }

    /**
     * Same min/max/step test with no exempt ids. rc2, rc4, blowfish and cast5 lower their minimum
     * when allowWeakKeyLengths is set, e.g. blowfish drops from 112 to 32 with step 1; aes and
     * rijndael accept 128, 192 and 256, salsa20 accepts 128 or 256, and an unlisted id accepts
     * only 0.
     */
    public static boolean isIvLengthValidFor(int id, int ivLength) {
        int min = 0;
        int max = 0;
        int stepSize = 0;

        if (id == 0x00 || id == 0x0C) {
            min = 128;
            max = 256;
            stepSize = 64;
        } else if (id == 0x0F) {
            min = 128;
            max = 256;
            stepSize = 8;
        } else if (id == 0x01) {
            min = 64;
            max = 64;
            stepSize = 0;
        } else if (id == 0x06) {
            min = 128;
            max = 128;
            stepSize = 0;
        } else if (id == 0x08) {
            min = CryptoConfigBase.allowWeakKeyLengths ? 8 : 112;
            max = 128;
            stepSize = 8;
        } else if (id == 0x07) {
            min = CryptoConfigBase.allowWeakKeyLengths ? 8 : 112;
            max = 2048;
            stepSize = 8;
        } else if (id == 0x02) {
            min = 128;
            max = 192;
            stepSize = 64;
        } else if (id == 0x04) {
            min = CryptoConfigBase.allowWeakKeyLengths ? 32 : 112;
            max = 448;
            stepSize = 1;
        } else if (id == 0x05) {
            min = 128;
            max = 256;
            stepSize = 8;
        } else if (id == 0x03) {
            min = CryptoConfigBase.allowWeakKeyLengths ? 40 : 112;
            max = 128;
            stepSize = 8;
        } else if (id == 0x09 || id == 0x0A || id == 0x0B) {
            min = 128;
            max = 128;
            stepSize = 0;
        } else if (id == 0x0D || id == 0x10) {
            min = 256;
            max = 256;
            stepSize = 0;
        } else if (id == 0x0E) {
            min = 128;
            max = 256;
            stepSize = 128;
        }

        if (ivLength < min || ivLength > max || (stepSize != 0 && (ivLength % stepSize) != 0)) {
            return false;
        }

        return true;
    }

    /**
     * Left-pads with zero bytes or keeps the trailing bytes to reach length: with length 4, {1,2}
     * becomes {0,0,1,2} and {9,1,2,3,4} becomes {1,2,3,4}. Empty input, and input already of that
     * length, come back as the same array.
     */
    public static byte[] padToLength(int length, byte[] input) {
        if (input.length == 0) {
            return input;
        }

        if (input.length == length) {
            return input;
        }

        if (input.length < length) {
            byte[] tmp = new byte[length];
            System.arraycopy(input, 0, tmp, length - input.length, input.length);
            return tmp;
        } else {
            byte[] tmp = new byte[length];
            System.arraycopy(input, input.length - length, tmp, 0, length);
            return tmp;
        }
    }

}
