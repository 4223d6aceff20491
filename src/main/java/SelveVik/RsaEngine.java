package SelveVik;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RSA is a family of public/private key encryption algorithms that can be used for encrypting and signing data.
 * Generally, RSA keys are large numbers of 1024 bits or more.
 * Encryption is done using the PKCS#1 1.5 or PKCS#1 2.0/OAEP (Optimal Asymmetric Encryption Padding) padding
 * modes, and digital signatures are created using PKCS#1 1.5 or PKCS#1 2.0/PSS schemes.
 * 
 * */
public class RsaEngine extends AsymmetricAlgorithm {
    private static final byte[] emptyLabelHash20 = new byte[] { (byte)0xda, 0x39, (byte)0xa3, (byte)0xee, 0x5e, 0x6b, 0x4b, 0x0d, 0x32, 0x55, (byte)0xbf, (byte)0xef, (byte)0x95, 0x60, 0x18, (byte)0x90, (byte)0xaf, (byte)0xd8, 0x07, 0x09 };
    private static final byte[] emptyLabelHash28 = new byte[] { (byte)0xd1, 0x4a, 0x02, (byte)0x8c, 0x2a, 0x3a, 0x2b, (byte)0xc9, 0x47, 0x61, 0x02, (byte)0xbb, 0x28, (byte)0x82, 0x34, (byte)0xc4, 0x15, (byte)0xa2, (byte)0xb0, 0x1f, (byte)0x82, (byte)0x8e, (byte)0xa6, 0x2a, (byte)0xc5, (byte)0xb3, (byte)0xe4, 0x2f };
    private static final byte[] emptyLabelHash32 = new byte[] { (byte)0xe3, (byte)0xb0, (byte)0xc4, 0x42, (byte)0x98, (byte)0xfc, 0x1c, 0x14, (byte)0x9a, (byte)0xfb, (byte)0xf4, (byte)0xc8, (byte)0x99, 0x6f, (byte)0xb9, 0x24, 0x27, (byte)0xae, 0x41, (byte)0xe4, 0x64, (byte)0x9b, (byte)0x93, 0x4c, (byte)0xa4, (byte)0x95, (byte)0x99, 0x1b, 0x78, 0x52, (byte)0xb8, 0x55 };
    private static final byte[] emptyLabelHash48 = new byte[] { 0x38, (byte)0xb0, 0x60, (byte)0xa7, 0x51, (byte)0xac, (byte)0x96, 0x38, 0x4c, (byte)0xd9, 0x32, 0x7e, (byte)0xb1, (byte)0xb1, (byte)0xe3, 0x6a, 0x21, (byte)0xfd, (byte)0xb7, 0x11, 0x14, (byte)0xbe, 0x07, 0x43, 0x4c, 0x0c, (byte)0xc7, (byte)0xbf, 0x63, (byte)0xf6, (byte)0xe1, (byte)0xda, 0x27, 0x4e, (byte)0xde, (byte)0xbf, (byte)0xe7, 0x6f, 0x65, (byte)0xfb, (byte)0xd5, 0x1a, (byte)0xd2, (byte)0xf1, 0x48, (byte)0x98, (byte)0xb9, 0x5b };
    private static final byte[] emptyLabelHash64 = new byte[] { (byte)0xcf, (byte)0x83, (byte)0xe1, 0x35, 0x7e, (byte)0xef, (byte)0xb8, (byte)0xbd, (byte)0xf1, 0x54, 0x28, 0x50, (byte)0xd6, 0x6d, (byte)0x80, 0x07, (byte)0xd6, 0x20, (byte)0xe4, 0x05, 0x0b, 0x57, 0x15, (byte)0xdc, (byte)0x83, (byte)0xf4, (byte)0xa9, 0x21, (byte)0xd3, 0x6c, (byte)0xe9, (byte)0xce, 0x47, (byte)0xd0, (byte)0xd1, 0x3c, 0x5d, (byte)0x85, (byte)0xf2, (byte)0xb0, (byte)0xff, (byte)0x83, 0x18, (byte)0xd2, (byte)0x87, 0x7e, (byte)0xec, 0x2f, 0x63, (byte)0xb9, 0x31, (byte)0xbd, 0x47, 0x41, 0x7a, (byte)0x81, (byte)0xa5, 0x38, 0x32, 0x7a, (byte)0xf9, 0x27, (byte)0xda, 0x3e };
    private static final byte[] md2Prefix = new byte[] { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };
    private static final byte[] md5Prefix = new byte[] { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
    private static final byte[] sha1Prefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
    private static final byte[] sha256Prefix = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
    private static final byte[] sha384Prefix = new byte[] { 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
    private static final byte[] sha512Prefix = new byte[] { 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
    private static final byte[] sha224Prefix = new byte[] { 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c };
    private static final byte[] ripemd160Prefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x24, 0x03, 0x02, 0x01, 0x05, 0x00, 0x04, 0x14 };
    private static final byte[] md5Sha1Marker = new byte[] { 0x24 };
    private static final byte[] emptyBytes = new byte[0];

    /**
     * Maps a hash name to the bytes written before the hash in PKCS#1 v1.5 signatures. Matching
     * ignores case and null means SHA1. Only RIPEMD160 also accepts a hyphenated spelling. MD5SHA1
     * yields a one-byte marker instead of a prefix.
     */
    private static byte[] hashPrefix(String hashAlg) throws ProtocolException {
        if(hashAlg != null) {
            hashAlg = hashAlg.toUpperCase();
        }
        if(hashAlg == null || hashAlg.equals("SHA1")) {
            return sha1Prefix;
        }
        else if(hashAlg.equals("MD5")) {
            return md5Prefix;
        }
        else if(hashAlg.equals("MD2")) {
            return md2Prefix;
        }
        else if(hashAlg.equals("SHA256")) {
            return sha256Prefix;
        }
        else if(hashAlg.equals("SHA384")) {
            return sha384Prefix;
        }
        else if(hashAlg.equals("SHA512")) {
            return sha512Prefix;
        }
        else if(hashAlg.equals("SHA224")) {
            return sha224Prefix;
        }
        else if(hashAlg.equals("RIPEMD160") || hashAlg.equals("RIPEMD-160")) {
            return ripemd160Prefix;
        }
        else if(hashAlg.equals("MD5SHA1")) {
            return md5Sha1Marker;
        }
        else {
            throw new ProtocolException("Unsupported hash.");
        }
    }
    
    /**
     * Builds the prefix that pkcs1Verify compares when the DigestInfo is written without NULL
     * parameters. Bytes 1 and 3 are reduced by 2 and the bytes at length - 4 and length - 3 are
     * dropped, so a 15-byte prefix becomes 13 bytes.
     */
    private static byte[] transformBytes(byte[] digest) {
        ByteBuilder bytes = new ByteBuilder();
        for(int i = 0; i < digest.length; i++) {
            if(i == 1 || i == 3) {
                bytes.appendByte((byte)(digest[i] - 2));
            }
            else if(i == digest.length - 4 || i == digest.length - 3) {
                continue;
            }
            else {
                bytes.appendByte(digest[i]);
            }
        }
        return bytes.toBytes();
    }
    
    /**
     * Accepts a hash name or a DigestCodec. A passed DigestCodec is used as the same object, so
     * its state is shared with the caller.
     */
    private static DigestCodec getDigest(Object halg) throws ProtocolException {
        // Verify arguments
        if(halg == null) {
            throw new NullParameterException("halg");
        }
        // Initialize hash
        DigestCodec hashRet = null;
        if(halg instanceof String) {
            hashRet = RandomBytes.createDigest((String)halg);
        }
        else if (halg instanceof DigestCodec) {
            hashRet = (DigestCodec)halg;
        }
        else {
            throw new IllegalArgumentException("RSA requires a hash.");
        }
        
        return hashRet;
    }

    /**
     * A null field marks an absent part. Public operations need the modulus and publicExponent.
     * Private operations need d with the modulus, or the full CRT set.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;
    private BigInteger privateExponent = null;
    private BigInteger primeP = null;
    private BigInteger primeQ = null;
    private BigInteger crtCoefficient = null;
    private BigInteger primeExponentP = null;
    private BigInteger primeExponentQ = null;

    /**
     * Legal key sizes are 384 to 4096 bits in steps of 8; the default is 1024 bits.
     * */
    public RsaEngine() {
        // keySize must stay within this range; setParameters overrides it with the modulus bit
        // length.
        keyLimits = new KeySizeRange[] { new KeySizeRange(384, 4096, 8) };
        keySize = 1024;
    }

    /**
     * Performs a public key operation on a block of data to transform it to or from the block's ciphertext equivalent.
     * @param data The data to transform.
     * @return The padded result of a public key operation.
     * */
    private byte[] publicOperation(byte[] data) throws ProtocolException {
        if(modulus == null || publicExponent == null) {
            throw new ProtocolException("RSA parameters not set (public key data missing).");
        }
        BigInteger value = new BigInteger(1, data);
        BigInteger encrypted = value.modPow(publicExponent, modulus);
        byte[] outputBytes = RandomBytes.toUnsignedBytes(encrypted);
        // Pad to key length
        if(outputBytes.length < this.keySize / 8) {
            byte[] newBytes = new byte[this.keySize / 8];
            HashtableUtil.copyBytes(outputBytes, 0, newBytes, newBytes.length - outputBytes.length, outputBytes.length);
            outputBytes = newBytes;
        }
        return outputBytes;
    }

    /**
     * Performs a private key operation on a block of data to transform it to or from the block's plaintext equivalent.
     * @param data The data to transform.
     * @return The result of a private key operation, without a leading zero byte.
     * */
    private byte[] privateOperation(byte[] data) throws ProtocolException {
        // check keys
        if(!(privateExponent != null && modulus != null ||
            primeP != null && primeQ != null && crtCoefficient != null)) {
            throw new ProtocolException("RSA parameters not set (private key data missing).");
        }
        BigInteger value = new BigInteger(1, data);
        byte[] outputBytes = null;
        // Implement acceleration using the Chinese Remainder Theorem instead of simpler modular exponentiation.
        if(primeExponentP != null && primeExponentQ != null &&
            primeP != null && primeQ != null && crtCoefficient != null) {
            // The CRT path needs dP, dQ, p, q and qInv together; with any of them missing, d and
            // the modulus are used instead.
            BigInteger m1 = value.modPow(primeExponentP, primeP);
            BigInteger m2 = value.modPow(primeExponentQ, primeQ);
            // BigInteger.mod always returns a value in [0, p), so m1 - m2 may be negative here; m2
            // + q * h is then the result modulo p * q.
            BigInteger h = m1.subtract(m2).multiply(crtCoefficient).mod(primeP);
            outputBytes = (m2.add(primeQ.multiply(h))).toByteArray();
        }
        else if(privateExponent != null && modulus != null) {
            BigInteger encrypted = value.modPow(privateExponent, modulus);
            outputBytes = encrypted.toByteArray();
        }
        else {
            throw new ProtocolException("RSA parameters not set (private key data missing).");
        }
        // trim extra byte
        if(outputBytes[0] == 0) {
            byte[] newArray = new byte[outputBytes.length - 1];
            System.arraycopy(outputBytes, 1, newArray, 0, newArray.length);
            outputBytes = newArray;
        }
        return outputBytes;
    }

    byte[] oaepDecrypt(byte[] rgb, byte[] rgbLabel, Object halg, String mgf1HashAlg) throws ProtocolException {
        if(rgb == null) {
            throw new NullParameterException("rgb");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        DigestCodec digest = null;
        int hLen = 20;
        if(halg != null) {
            digest = getDigest(halg);
            hLen = RandomBytes.digestSize(digest) / 8;
        }
        int bitSize = (modulus.bitLength() + 7) / 8;
        // The encoding needs room for two hLen-sized fields plus two bytes. With hLen 20 the
        // modulus must be at least 42 bytes.
        if(bitSize < 2 * hLen + 2) {
            throw new ProtocolException("RSA key too short.");
        }
        byte[] em = privateOperation(rgb);
        if(em.length > bitSize) {
            throw new ProtocolException("Invalid cipher text length.");
        }
        // Right-aligns into exactly bitSize bytes, restoring the leading zeros that
        // privateOperation dropped.
        byte[] newEm = new byte[bitSize];
        System.arraycopy(em, 0, newEm, newEm.length - em.length, em.length);
        em = newEm;
        // Set up the mask generation function
        Pbkdf1KeyDerivation mgf = new Pbkdf1KeyDerivation();
        if(!StringUtil.isNullOrEmpty(mgf1HashAlg)) {
            try {
                mgf.setHashName(mgf1HashAlg);
            }
            catch(Exception ex) {
                throw new ProtocolException(ex.getMessage());
            }
        }
        // em holds em[0], then hLen bytes of masked seed, then bitSize - hLen - 1 bytes of
        // maskedDB. For a 1024-bit key with hLen 20 that is 1 + 20 + 107 = 128 bytes.
        byte[] maskedDB = new byte[bitSize - hLen - 1];
        System.arraycopy(em, hLen + 1, maskedDB, 0, em.length - hLen - 1);
        // Unmasking runs in the reverse order of oaepEncrypt: the seed mask comes from maskedDB,
        // then the DB mask comes from the recovered seed.
        byte[] mask = mgf.deriveBytes(maskedDB, hLen);
        byte[] seed = new byte[hLen];
        for(int i = 0; i < seed.length; i++) {
            seed[i] = (byte)(em[i + 1] ^ mask[i]);
        }
        mask = mgf.deriveBytes(seed, maskedDB.length);
        for(int i = 0; i < maskedDB.length; i++) {
            maskedDB[i] ^= mask[i];
        }
        // em[0] must be zero. z ORs together every mismatch (leading byte, label hash, separator),
        // so one test at the end decides.
        int z = em[0];
        byte[] labelHash = null;
        // A null label and an empty label are treated alike and take a stored value chosen only by
        // hLen. With no halg, a non-empty label is hashed with SHA1, which matches the 20-byte
        // default hLen.
        if(rgbLabel != null && rgbLabel.length > 0) {
            if(digest != null) {
                labelHash = digest.transform(rgbLabel);
            }
            else {
                labelHash = RandomBytes.createDigest("SHA1").transform(rgbLabel);
            }
        }
        else if(hLen == 20) {
            labelHash = RsaEngine.emptyLabelHash20;
        }
        else if(hLen == 28) {
            labelHash = RsaEngine.emptyLabelHash28;
        }
        else if(hLen == 32) {
            labelHash = RsaEngine.emptyLabelHash32;
        }
        else if(hLen == 48) {
            labelHash = RsaEngine.emptyLabelHash48;
        }
        else if(hLen == 64) {
            labelHash = RsaEngine.emptyLabelHash64;
        }
        else
        {
            // This will fail on new decryption attempts.
            labelHash = RsaEngine.emptyLabelHash20;
        }
        for(int i = 0; i < hLen; i++) {
            z |= labelHash[i] ^ maskedDB[i];
        }
        // Find the delimiter
        int offset = hLen;
        while(true) {
            // The scan stops at bitSize - hLen - 2, which is maskedDB.length - 1, so
            // maskedDB[offset] below is always in range.
            if(!(offset < bitSize - hLen - 2)) {
                break;
            }
            if(maskedDB[offset] != 0) {
                break;
            }
            ++offset;
        }
        // The first non-zero byte after the label hash must be 0x01; any other value leaves z
        // non-zero.
        z |= maskedDB[offset] ^ 0x01;
        if(z != 0) {
            throw new ProtocolException("Invalid cipher text length.");
        }
        byte[] message = new byte[maskedDB.length - offset - 1];
        System.arraycopy(maskedDB, offset + 1, message, 0, maskedDB.length - offset - 1);
        return message;
    }

    byte[] pkcs1Decrypt(byte[] rgb) throws ProtocolException {
        if(rgb == null) {
            throw new NullParameterException("rgb");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = (modulus.bitLength() + 7) / 8;
        if(bitSize < 11) {
            throw new ProtocolException("RSA key too short to decrypt message.");
        }
        byte[] em = privateOperation(rgb);
        if(em.length > bitSize) {
            throw new ProtocolException("Invalid cipher text length.");
        }
        // Check version bytes
        if((em[0] & 0xFF) > 0x02) {
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
        }
        // Find the delimiter
        int index = 1;
        while(index < em.length && em[index] != 0) {
            ++index;
        }
        // index is the position of the zero separator; requiring at least 9 means at least 8
        // non-zero padding bytes follow the type byte.
        if(index < 9) {
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
        }
        // No zero separator was found, so there is no message to return.
        if(index == em.length) {
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
        }
        byte[] newRgb = new byte[em.length - index - 1];
        System.arraycopy(em, index + 1, newRgb, 0, newRgb.length);
        return newRgb;
    }

    /**
     * Decrypts a block of ciphertext and returns the resulting plaintext.
     * @param rgb The block of ciphertext to decrypt.
     * @param optimalAsymmetricPadding true to use Optimal Asymmetric Encryption Padding (PKCS#1 V2.0). Else, false to use
     * PKCS#1 V1.5 padding.
     * @param label Optional label. By default this should be set to null unless otherwise specified by parties in a
     * message exchange protocol.
     * @param halg Optional hash object or the name of the hash to use. If null, a 20-byte (SHA-1 sized) hash is assumed.
     * @param mgf1HashAlg Optional hash algorithm name to use with Mask Generation Function 1 when using OAEP padding.
     * */
    public byte[] decrypt(byte[] rgb, boolean optimalAsymmetricPadding, byte[] label,
        Object halg, String mgf1HashAlg) throws ProtocolException {
        return optimalAsymmetricPadding ?
            oaepDecrypt(rgb, label, halg, mgf1HashAlg) :
            pkcs1Decrypt(rgb);
    }

    byte[] oaepEncrypt(byte[] rgb, byte[] r, byte[] rgbLabel, Object halg, String mgf1HashAlg) throws ProtocolException {
        if(rgb == null) {
            throw new NullParameterException("rgb");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        DigestCodec digest = null;
        int hLen = 20;
        if(halg != null) {
            digest = getDigest(halg);
            hLen = RandomBytes.digestSize(digest) / 8;
        }
        int bitSize = (modulus.bitLength() + 7) / 8;
        // The message limit is the modulus length minus 2 * hLen + 2. For a 128-byte modulus with
        // hLen 20, at most 86 bytes fit.
        if(rgb.length > bitSize - 2 * hLen - 2) {
            throw new ProtocolException("Message too long.");
        }
        // DB is labelHash (hLen bytes), then fill bytes, then 0x01, then the message. Its length
        // is bitSize - hLen - 1.
        byte[] db = new byte[bitSize - hLen - 1];
        byte[] labelHash = null;
        if(rgbLabel != null && rgbLabel.length > 0) {
            if(digest != null) {
                labelHash = digest.transform(rgbLabel);
            }
            else {
                labelHash = RandomBytes.createDigest("SHA1").transform(rgbLabel);
            }
        }
        else if(hLen == 20) {
            labelHash = RsaEngine.emptyLabelHash20;
        }
        else if(hLen == 28) {
            labelHash = RsaEngine.emptyLabelHash28;
        }
        else if(hLen == 32) {
            labelHash = RsaEngine.emptyLabelHash32;
        }
        else if(hLen == 48) {
            labelHash = RsaEngine.emptyLabelHash48;
        }
        else if(hLen == 64) {
            labelHash = RsaEngine.emptyLabelHash64;
        }
        else
        {
            // This will fail on new encryption attempts.
            labelHash = RsaEngine.emptyLabelHash20;
        }
        int offset = 0;
        System.arraycopy(labelHash, 0, db, offset, labelHash.length);
        offset += hLen;
        // fill is zero when the message has the maximum length. Fill bytes come from r when r is
        // given, truncated to fill; any bytes not covered by r stay zero. encrypt always passes
        // null.
        int fill = bitSize - rgb.length - 2 * hLen - 2;
        if(fill > 0 && r != null) {
            if(r.length <= fill) {
                System.arraycopy(r, 0, db, offset, r.length);
            }
            else {
                System.arraycopy(r, 0, db, offset, fill);
            }
        }
        offset += fill;
        // offset now equals db.length - rgb.length - 1, so the message ends exactly at the end of
        // DB.
        db[offset++] = 0x01;
        System.arraycopy(rgb, 0, db, offset, rgb.length);
        // Apply mask
        Pbkdf1KeyDerivation mgf = new Pbkdf1KeyDerivation();
        if(!StringUtil.isNullOrEmpty(mgf1HashAlg)) {
            try {
                mgf.setHashName(mgf1HashAlg);
            }
            catch(Exception ex) {
                throw new ProtocolException(ex.getMessage());
            }
        }
        // The seed masks DB first, and the masked DB then masks the seed; oaepDecrypt undoes these
        // steps in reverse order.
        byte[] seed = RandomBytes.randomBytes(hLen);
        byte[] mask = mgf.deriveBytes(seed, db.length);
        for(int i = 0; i < db.length; i++) {
            db[i] ^= mask[i];
        }
        mask = mgf.deriveBytes(db, hLen);
        for(int i = 0; i < hLen; i++) {
            seed[i] ^= mask[i];
        }
        // em[0] stays zero, which keeps the value below the modulus before publicOperation.
        byte[] em = new byte[bitSize];
        System.arraycopy(seed, 0, em, 1, hLen);
        System.arraycopy(db, 0, em, hLen + 1, db.length);
        return publicOperation(em);
    }

    byte[] pkcs1Encrypt(byte[] rgb) throws ProtocolException {
        if(rgb == null) {
            throw new NullParameterException("rgb");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = (modulus.bitLength() + 7) / 8;
        // The overhead is at least 11 bytes: 0x00, 0x02, 8 padding bytes and the 0x00 separator. A
        // 128-byte modulus allows at most 117 message bytes.
        if(rgb.length > bitSize - 11) {
            throw new ProtocolException("Message too long.");
        }
        byte[] data = new byte[bitSize];
        data[1] = 0x02;
        // Fill in the padding
        RandomBytes.fillRandom(data, 2, bitSize - rgb.length - 3);
        // Zero padding bytes become 0x01, so the first zero after the type byte is always the
        // separator that pkcs1Decrypt searches for.
        for(int i = 2; i < bitSize - rgb.length - 1; i++) {
            if(data[i] == 0) {
                data[i] = 0x01;
            }
        }
        System.arraycopy(rgb, 0, data, bitSize - rgb.length, rgb.length);
        return publicOperation(data);
    }

    /**
     * Encrypts a block of plaintext and returns the resulting ciphertext.
     * @param rgb The block of plaintext to encrypt.
     * @param optimalAsymmetricPadding true to use Optimal Asymmetric Encryption Padding (PKCS#1 V2.0). Else, false to use
     * PKCS#1 V1.5 padding.
     * @param label Optional label. By default this should be set to null unless otherwise specified by parties in a
     * message exchange protocol.
     * @param halg Optional hash object or the name of the hash to use. If null, a 20-byte (SHA-1 sized) hash is assumed.
     * @param mgf1HashAlg Optional hash algorithm name to use with Mask Generation Function 1 when using OAEP padding.
     * */
    public byte[] encrypt(byte[] rgb, boolean optimalAsymmetricPadding, byte[] label,
        Object halg, String mgf1HashAlg) throws ProtocolException {
        // r is null, so the OAEP fill bytes are zero and the only randomness is the seed.
        return optimalAsymmetricPadding ?
            oaepEncrypt(rgb, null, label, halg, mgf1HashAlg) :
            pkcs1Encrypt(rgb);
    }

    /**
     * Returns the key parameters used by an RSA instance.
     * These may consist of just the public key, or the full keypair.
     * @param returnPrivateKey true to include the private key, false to just return the public key.
     * @param generateKeys If no keys are present: false to generate them here, true to leave it to
     * {@link #exportParameters(boolean)}.
     * */
    public RsaKeyData getParameters(boolean returnPrivateKey, boolean generateKeys) throws ProtocolException {
        // With no key present, generateKeys false creates keys through generateKeyFromSpecs. true
        // leaves generation to exportParameters, which uses generateKeyPair.
        if(modulus == null && !generateKeys) {
            // creates keys of the current key size
            this.generateKeyFromSpecs();
        }
        return this.exportParameters(returnPrivateKey);
    }

    /**
     * Returns the key parameters used by an RSA instance, generating a new key pair if none is present.
     * These may consist of just the public key, or the full keypair.
     * @param fIncludePrivateParameters true to include the private key, false to just return the public key.
     * */
    public RsaKeyData exportParameters(boolean fIncludePrivateParameters) throws ProtocolException {
        if(modulus == null) {
            this.generateKeyPair();
        }
        RsaKeyData cspKeyRet = new RsaKeyData();
        // The modulus is written with toByteArray, so it may start with a zero sign byte; the
        // other values are written unsigned.
        cspKeyRet.modulus = modulus.toByteArray();
        cspKeyRet.publicExponent = RandomBytes.toUnsignedBytes(publicExponent);
        if(fIncludePrivateParameters) {
            cspKeyRet.primeP = RandomBytes.toUnsignedBytes(primeP);
            cspKeyRet.primeQ = RandomBytes.toUnsignedBytes(primeQ);
            cspKeyRet.primeExponentP = RandomBytes.toUnsignedBytes(primeExponentP);
            cspKeyRet.primeExponentQ = RandomBytes.toUnsignedBytes(primeExponentQ);
            cspKeyRet.crtCoefficient = RandomBytes.toUnsignedBytes(crtCoefficient);
            cspKeyRet.privateExponent = RandomBytes.toUnsignedBytes(privateExponent);
        }
        return cspKeyRet;
    }

    /** Sets the key parameters for an RSA instance.
     * An RSA key pair may consist of either just the public key or both public
     * and private key components. If no D (private) parameter is set, only the public key
     * components are set and private key operations and signing are inaccessible.
     * <p>
     * Missing DP and DQ are computed from D and the primes, a missing InverseQ from P and Q.
     * @param cspKey RSA key data to set.
     * */
    public void setParameters(RsaKeyData cspKey) throws ProtocolException {
        // All validation runs before clearKeys, so a rejected key leaves the previous key in
        // place.
        BigInteger sModulusRet = null;
        BigInteger sPublicExponentRet = null;
        BigInteger sPrivateExponentRet = null;
        if(cspKey.modulus == null) {
            throw new ProtocolException("Missing RSA parameter: Modulus.");
        }
        sModulusRet = new BigInteger(1, cspKey.modulus);
        // An empty modulus array also yields zero and is rejected here.
        if(sModulusRet.equals(BigInteger.ZERO)) {
            throw new ProtocolException("Invalid RSA parameter: Modulus cannot be zero.");
        }
        if(cspKey.publicExponent == null && cspKey.privateExponent == null) {
            throw new ProtocolException("Missing RSA parameters: Public or Private exponent must be present.");
        }
        if(cspKey.publicExponent != null) {
            sPublicExponentRet = new BigInteger(1, cspKey.publicExponent);
            if(sPublicExponentRet.equals(BigInteger.ZERO)) {
                throw new ProtocolException("Invalid RSA parameter: Exponent cannot be zero.");
            }
        }
        if(cspKey.privateExponent != null) {
            sPrivateExponentRet = new BigInteger(1, cspKey.privateExponent);
            if(sPrivateExponentRet.equals(BigInteger.ZERO)) {
                throw new ProtocolException("Invalid RSA parameter: D cannot be zero.");
            }
        }
        this.clearKeys();
        // keySize follows the modulus bit length as given, which also sets the output length of
        // publicOperation.
        this.keySize = sModulusRet.bitLength();
        this.modulus = sModulusRet;
        this.publicExponent = sPublicExponentRet;
        this.privateExponent = sPrivateExponentRet;
        // Empty arrays count as absent for the primes and CRT values.
        if(cspKey.primeP != null && cspKey.primeP.length > 0) {
            this.primeP = new BigInteger(1, cspKey.primeP);
        }
        if(cspKey.primeQ != null && cspKey.primeQ.length > 0) {
            this.primeQ = new BigInteger(1, cspKey.primeQ);
        }
        if(cspKey.primeExponentP != null && cspKey.primeExponentP.length > 0) {
            this.primeExponentP = new BigInteger(1, cspKey.primeExponentP);
        }
        else if(this.privateExponent != null && this.primeP != null) {
            // dP and dQ are derived only when D is present. Without them the CRT path is
            // unavailable.
            BigInteger p = this.privateExponent.mod(primeP.subtract(BigInteger.ONE));
            primeExponentP = p;
        }
        if(cspKey.primeExponentQ != null && cspKey.primeExponentQ.length > 0) {
            this.primeExponentQ = new BigInteger(1, cspKey.primeExponentQ);
        }
        else if(this.privateExponent != null && this.primeQ != null) {
            BigInteger q = this.privateExponent.mod(primeQ.subtract(BigInteger.ONE));
            primeExponentQ = q;
        }
        if(cspKey.crtCoefficient != null && cspKey.crtCoefficient.length > 0) {
            this.crtCoefficient = new BigInteger(1, cspKey.crtCoefficient);
        }
        else if(this.primeP != null && this.primeQ != null) {
            // Compute inverse of Q modulo P
            this.crtCoefficient = this.primeQ.modInverse(this.primeP);
        }
    }

    private byte[] pkcs1Sign(byte[] rgbHash, byte[] rgbHashPrefix) throws ProtocolException {
        if(rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        // The last byte of each prefix must equal the hash length. An empty prefix, as passed by
        // the sign overload without a hash name, skips both this check and the prefix bytes.
        if(rgbHashPrefix.length > 0 && rgbHash.length != rgbHashPrefix[rgbHashPrefix.length - 1]) {
            throw new ProtocolException("Hash size invalid.");
        }
        if(this.modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = (this.modulus.bitLength() + 7) / 8;
        // For example, a 19-byte prefix with a 32-byte hash needs a modulus of at least 19 + 32 +
        // 11 = 62 bytes.
        if(bitSize < rgbHashPrefix.length + rgbHash.length + 11) {
            throw new ProtocolException("RSA key too short to sign message.");
        }
        byte[] data = new byte[bitSize];
        data[1] = 0x01;
        // md5Sha1Marker is recognised by reference. A different array with the same content would
        // be written out as an ordinary prefix.
        if(rgbHashPrefix != RsaEngine.md5Sha1Marker) {
            // Block layout: 0x00, 0x01, a run of 0xFF, then 0x00 at index - 1 (left zero from
            // allocation), then the prefix and the hash.
            int index = bitSize - rgbHashPrefix.length - rgbHash.length;
            for(int i = 2; i < index - 1; i++)
            {
                data[i] = (byte)0xFF;
            }
            System.arraycopy(rgbHashPrefix, 0, data, index, rgbHashPrefix.length);
            System.arraycopy(rgbHash, 0, data, index + rgbHashPrefix.length, rgbHash.length);
        }
        else {
            // For the marker no prefix is written. 0xFF fills indices 2 to offset + 1, data[offset
            // + 2] stays zero, and the hash runs from offset + 3 to the end.
            int offset = bitSize - rgbHash.length - 3;
            for(int i = 2; i < offset + 2; i++)
            {
                data[i] = (byte)0xFF;
            }
            System.arraycopy(rgbHash, 0, data, offset + 3, rgbHash.length);
        }
        byte[] encrypted = privateOperation(data);
        // The returned signature is always at least the modulus byte length, restoring any leading
        // zeros.
        encrypted = leftPad(encrypted, bitSize);
        return encrypted;
    }

    private byte[] leftPad(byte[] src, int minLen) {
        byte[] newSrc;
        if(src.length < minLen) {
            newSrc = new byte[minLen];
            System.arraycopy(src, 0, newSrc, newSrc.length - src.length, src.length);
        }
        else {
            newSrc = src;
        }
        return newSrc;
    }

    /**
     * Produces a PSS signature: pssEncode over modulus bits minus one, then the private key
     * operation, then left padding to the modulus byte length. mgf1HashAlg is required.
     */
    private byte[] maskGenerationFunction(byte[] rgbHash, Object hash, String mgf1HashAlg, int saltLen) throws ProtocolException {
        if(mgf1HashAlg == null || mgf1HashAlg.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        }
        if(rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = this.modulus.bitLength();
        byte[] em = pssEncode(rgbHash, hash, mgf1HashAlg, bitSize - 1, saltLen);
        em = privateOperation(em);
        em = leftPad(em, (modulus.bitLength() + 7) / 8);
        return em;
    }

    /**
     * bitSize here is emBits, the modulus bit length minus one, and emLen = (emBits + 7) / 8. For
     * a 2048-bit modulus, emBits is 2047 and emLen is 256.
     */
    private byte[] pssEncode(byte[] rgbHash, Object hash, String mgf1HashAlg, int bitSize, int saltLen) throws ProtocolException {
        DigestCodec digest = getDigest(hash);
        int emLen = (bitSize + 7) / 8;
        // A negative saltLen selects the digest length as the salt length.
        if(saltLen < 0) {
            saltLen = RandomBytes.digestSize(digest) / 8;
        }
        if(emLen < rgbHash.length + saltLen + 2) {
            throw new ProtocolException("RSA key too short to sign message.");
        }
        byte[] salt = new byte[0];
        if(saltLen > 0) {
            salt = RandomBytes.randomBytes(saltLen);
        }
        // Calculate H and mask it into maskedDB for the signature
        byte[] h = new byte[rgbHash.length];
        byte[] mprime = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        digest.process(mprime, 0, mprime.length, h, 0);
        digest.process(rgbHash, 0, rgbHash.length, h, 0);
        digest.update(salt, 0, salt.length);
        byte[] h2 = digest.finish();
        // hLen is taken from rgbHash.length. em is maskLen + h2.length + 1 bytes long, so it
        // equals emLen only when the digest output matches the hash length.
        int maskLen = emLen - rgbHash.length - 1;
        Pbkdf1KeyDerivation pbkdf1 = new Pbkdf1KeyDerivation();
        try {
            pbkdf1.setHashName(mgf1HashAlg);
        }
        catch(Exception ex) {
            throw new ProtocolException(ex.getMessage());
        }
        byte[] dbMask = pbkdf1.deriveBytes(h2, maskLen);
        // DB = padding || 0x01 || salt
        byte[] db = new byte[maskLen];
        // DB is zeros, then 0x01 at maskLen - saltLen - 1, then the salt at the end.
        db[maskLen - saltLen - 1] = 0x01;
        System.arraycopy(salt, 0, db, maskLen - saltLen, saltLen);
        // maskedDB = DB \xor dbMask
        for(int i = 0; i < maskLen; i++)
        {
            db[i] ^= dbMask[i];
        }
        // Set the leftmost (8 * emLen - emBits) bits of the leftmost octet in maskedDB
        // to zero
        int mask = this.modulus.bitLength() - 1;
        int tempMask = 0;
        for(int i = 0; i < (mask & 7); i++)
        {
            tempMask <<= 1;
            tempMask |= 1;
        }
        if((mask & 7) > 0)
        {
            db[0] &= (byte)tempMask;
        }
        byte[] em = new byte[maskLen + h2.length + 1];
        System.arraycopy(db, 0, em, 0, db.length);
        System.arraycopy(h2, 0, em, db.length, h2.length);
        // trailer field 0xBC
        em[em.length - 1] = (byte)188;
        return em;
    }

    /**
     * Signs a hash value using Public Key Cryptography Standards #1 version 1.5 or probabilistic signature scheme padding,
     * specifying the method to use to generate the hash.
     * @param rgb The binary hash data to sign.
     * @param hash The name of the hash algorithm used to create the hash. If null, SHA-1 is assumed for PKCS#1 version 1.5 padding.
     * @param probabilistic Use Probabilistic Signature Scheme padding if true.
     * Else, use PKCS#1 version 1.5 padding.
     * @param mgf1HashAlg If probabilistic is true, this variable specifies the Mask Generation Function 1 algorithm to apply.
     * @param saltLen If probabilistic is true, the number of bytes to use for salt. A negative value uses the
     * digest size of the hash algorithm as the number of salt bytes.
     * Note that some protocols and implementations may have a requirement that the number of bytes of salt
     * match a certain value.
     * */
    public byte[] sign(byte[] rgb, String hash, boolean probabilistic, String mgf1HashAlg, int saltLen) throws ProtocolException {
        // For PKCS#1 v1.5 a null hash name selects the SHA1 prefix, and rgb must have that hash's
        // length.
        return probabilistic ?
            maskGenerationFunction(rgb, hash, mgf1HashAlg, saltLen) :
            pkcs1Sign(rgb, hashPrefix(hash));
    }

    /**
     * Signs a hash value using Public Key Cryptography Standards #1 version 1.5 or probabilistic signature scheme padding,
     * without a hash algorithm identifier.
     * @param rgb The binary hash data to sign.
     * @param probabilistic Use Probabilistic Signature Scheme padding if true. Else, use PKCS#1 version 1.5 padding.
     * @param mgf1HashAlg If probabilistic is true, this variable specifies the Mask Generation Function 1 algorithm to apply.
     * @param saltLen If probabilistic is true, the number of bytes to use for salt. A negative value uses the
     * digest size of the hash algorithm as the number of salt bytes.
     * */
    public byte[] sign(byte[] rgb, boolean probabilistic, String mgf1HashAlg, int saltLen) throws ProtocolException {
        // The MGF1 algorithm name also selects the hash used for H in PSS. PKCS#1 v1.5 writes the
        // hash with no prefix.
        return probabilistic ?
            maskGenerationFunction(rgb, mgf1HashAlg, mgf1HashAlg, saltLen) :
            pkcs1Sign(rgb, emptyBytes);
    }

    private boolean verifyPss(byte[] rgbHash, Object oid, String mgf1HashAlg, byte[] rgbSignature, int saltLen) throws ProtocolException {
        if(rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if(rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        }
        if(mgf1HashAlg == null || mgf1HashAlg.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        }
        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = (modulus.bitLength() + 7) / 8;
        // A signature of the wrong length throws instead of returning false.
        if(rgbSignature.length != bitSize) {
            throw new ProtocolException("Invalid signature.");
        }
        byte[] em = publicOperation(rgbSignature);
        em = leftPad(em, bitSize);
        boolean ret = pssVerify(rgbHash, em, oid, mgf1HashAlg, modulus.bitLength() - 1, saltLen);
        return ret;
    }

    /**
     * Malformed encodings return false; only a failing MGF1 hash setup throws. hLen comes from
     * rgbHash, not from the digest.
     */
    private boolean pssVerify(byte[] rgbHash, byte[] em, Object oid, String mgf1HashAlg, int bitSize, int saltLen) throws ProtocolException {
        DigestCodec digest = getDigest(oid);
        int hLen = rgbHash.length;
        int emLen = (bitSize + 7) / 8;
        if(saltLen < 0) {
            saltLen = RandomBytes.digestSize(digest) / 8;
        }
        if(emLen < rgbHash.length + saltLen + 2) {
            return false;
        }
        if(em[em.length - 1] != (byte)188) {
            return false;
        }
        int mask = modulus.bitLength() - 1;
        // The shift binds before &, so this tests the bits of em[0] at and above position emBits
        // mod 8. For a 2048-bit modulus that is the top bit.
        if((em[0] & 0xFF << (mask & 7)) != 0) {
            return false;
        }
        int maskLen = emLen - hLen - 1;
        byte[] maskedDB = new byte[maskLen];
        byte[] h = new byte[hLen];
        System.arraycopy(em, 0, maskedDB, 0, maskedDB.length);
        System.arraycopy(em, maskedDB.length, h, 0, hLen);
        Pbkdf1KeyDerivation kdo = new Pbkdf1KeyDerivation();
        try {
            kdo.setHashName(mgf1HashAlg);
        }
        catch(Exception ex) {
            throw new ProtocolException(ex.getMessage());
        }
        byte[] dbMask = kdo.deriveBytes(h, maskLen);
        byte[] db = new byte[maskLen];
        for(int i = 0; i < maskLen; i++)
        {
            db[i] = (byte)(maskedDB[i] ^ dbMask[i]);
        }
        if((mask & 7) > 0) {
            // Clears the same top bits after unmasking so that the zero run below is read
            // correctly.
            db[0] &= (byte)(0xFF >> 8 - (mask & 7));
        }
        // skip the zero padding up to the 0x01 separator
        int dbIndex = 0;
        // The scan stops at the last byte, so dbIndex never leaves db.
        while(db[dbIndex] == 0 && dbIndex < db.length - 1) {
            dbIndex++;
        }
        if(db[dbIndex++] != 0x01) {
            return false;
        }
        // The salt length is enforced only when saltLen is positive.
        if(saltLen > 0) {
            if(db.length - dbIndex != saltLen) {
                return false;
            }
        }
        byte[] salt = new byte[saltLen];
        System.arraycopy(db, db.length - saltLen, salt, 0, salt.length);
        byte[] mprime = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        byte[] output = new byte[rgbHash.length];
        digest.reset();
        digest.process(mprime, 0, mprime.length, output, 0);
        digest.process(rgbHash, 0, rgbHash.length, output, 0);
        digest.update(salt, 0, salt.length);
        byte[] h2 = digest.finish();
        for(int i = 0; i < h.length; i++)
        {
            if(h[i] != h2[i])
            {
                return false;
            }
        }
        return true;
    }

    private boolean pkcs1Verify(byte[] rgbHash, byte[] rgbHashPrefix, byte[] rgbSignature, boolean strict) throws ProtocolException {
        if(rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if(rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        }
        // rgbHashPrefix must be non-empty here; verify always supplies it through hashPrefix.
        if(rgbHash.length != rgbHashPrefix[rgbHashPrefix.length - 1]) {
            throw new ProtocolException("Invalid hash size.");
        }
        if(this.modulus == null) {
            throw new ProtocolException("RSA parameters not set.");
        }
        int bitSize = (this.modulus.bitLength() + 7) / 8;
        if(bitSize < rgbHashPrefix.length + rgbHash.length + 11) {
            throw new ProtocolException("RSA key too short to decrypt message.");
        }
        byte[] em = this.publicOperation(rgbSignature);
        em = leftPad(em, bitSize);
        // After left padding, the block must start with 0x00 0x01.
        if(em[0] != 0 || em[1] != 0x01) {
            return false;
        }
        int index = 2;
        while(em[index] == (byte)0xFF) {
            index++;
        }
        // offset is where the zero separator is expected when the full prefix is present.
        int offset = bitSize - rgbHashPrefix.length - rgbHash.length - 1;
        // Check for NULL bytes
        if(rgbHashPrefix != RsaEngine.md5Sha1Marker &&
            index == offset + 2) {
            // DigestInfo without the NULL parameters
            rgbHashPrefix = RsaEngine.transformBytes(rgbHashPrefix);
            // A 0xFF run that ends two bytes later than expected means the shorter DigestInfo; its
            // transformed prefix is compared and the separator position moves by 2.
            offset += 2;
        }
        else if(index < offset) {
            return false;
        }
        // Without strict, the separator and prefix bytes are skipped unchecked and only the
        // trailing hash bytes are compared.
        if(strict && rgbHashPrefix != RsaEngine.md5Sha1Marker) {
            int temp1 = em[offset++];
            if(temp1 != 0) {
                return false;
            }
            for(int i = 0; i < rgbHashPrefix.length; i++) {
                if(rgbHashPrefix[i] != em[offset + i]) {
                    return false;
                }
            }
        }
        else {
            ++offset;
        }
        offset += rgbHashPrefix.length;
        for(int i = 0; i < rgbHash.length; i++) {
            if(em[offset + i] != rgbHash[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies that a digital signature is valid by determining the hash value contained in the signature with the
     * public key data is equivalent to the given hash value.
     * @param rgb The binary hash data to verify.
     * @param halg The name of the hash algorithm used to hash the object.
     * @param rgbSignature The signature to be verified.
     * @param probabilistic Use probabilistic signature scheme padding if true. Else, use PKCS#1 version 1.5 padding.
     * @param mgf1HashAlg If probabilistic is true, this variable specifies the Mask Generation
     * Function 1 algorithm to apply.
     * @param saltLen If probabilistic is true, the number of bytes of salt. A negative value uses the
     * digest size of the hash algorithm as the number of salt bytes.
     * @param strict For PKCS#1 version 1.5 padding, true to also check the zero separator and the DigestInfo prefix.
     * */
    public boolean verify(byte[] rgb, String halg, byte[] rgbSignature, boolean probabilistic, String mgf1HashAlg, int saltLen, boolean strict) throws ProtocolException {
        return probabilistic ?
            verifyPss(rgb, halg, mgf1HashAlg, rgbSignature, saltLen) :
            pkcs1Verify(rgb, hashPrefix(halg), rgbSignature, strict);
    }

    /**
     * Clears all material set in the current instance.
     * */
    public void clearKeys() {
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.primeP = null;
        this.primeQ = null;
        this.crtCoefficient = null;
        this.primeExponentP = null;
        this.primeExponentQ = null;
    }

    private void generateKeyFromSpecs() throws ProtocolException {
        // 2^16 + 1
        this.publicExponent = new BigInteger("65537");
        SecureRandom rng = new SecureRandom();
        BigInteger two = BigInteger.valueOf(2);
        {
            // lower bound slightly above sqrt(2) * 2^(keySize / 2 - 1)
            BigInteger lower = BigInteger.valueOf(182).shiftLeft(this.keySize / 2 - 8);
            // lower is 182 * 2^(keySize/2 - 8), and 182 / 128 is about 1.42. For 1024 bits, p lies
            // in [182 * 2^504, 2^512 - 1].
            BigInteger upper = two.pow(this.keySize / 2).subtract(BigInteger.ONE);
            this.primeP = RandomBytes.generatePrime(lower, upper, BigInteger.ZERO, BigInteger.ONE, rng);
        }
        while(true) {
            // q is a random prime of exactly keySize/2 bits with certainty 100. It is retried
            // until n has keySize bits and e is coprime to phi.
            this.primeQ = new BigInteger(this.keySize / 2, 100, rng);
            // The swap keeps p at least as large as q.
            if(this.primeP.compareTo(this.primeQ) < 0) {
                BigInteger t = this.primeP;
                this.primeP = this.primeQ;
                this.primeQ = t;
            }
            // n = pq modulus bitlength must be exactly the size specified
            this.modulus = this.primeP.multiply(this.primeQ);
            if(this.modulus.bitLength() == this.keySize) {
                BigInteger pSub1 = this.primeP.subtract(BigInteger.ONE);
                BigInteger qSub1 = this.primeQ.subtract(BigInteger.ONE);
                BigInteger phi = pSub1.multiply(qSub1);
                // e must be co-prime to phi, otherwise a new q is tried
                if(!this.publicExponent.gcd(phi).equals(BigInteger.ONE)) {
                    continue;
                }
                this.privateExponent = this.publicExponent.modInverse(phi);
                // The inverse of e modulo p - 1 equals d mod (p - 1), since e * d = 1 mod phi and
                // p - 1 divides phi.
                this.primeExponentP = this.publicExponent.modInverse(pSub1);
                this.primeExponentQ = this.publicExponent.modInverse(qSub1);
                // compute crt coefficient
                this.crtCoefficient = this.primeQ.modInverse(this.primeP);
                return;
            }
        }
    }

    private void generateKeyPair() throws ProtocolException {
        // 2^16 + 1
        this.publicExponent = new BigInteger("65537");
        SecureRandom rng = new SecureRandom();
        // Two keySize/2-bit primes give a product of keySize - 1 or keySize bits, hence the loop.
        // A pair is also retried unless d fills keySize / 8 bytes.
        while(true) {
            this.primeP = new BigInteger(this.keySize / 2, 100, rng);
            this.primeQ = new BigInteger(this.keySize / 2, 100, rng);
            if(this.primeP.compareTo(this.primeQ) < 0) {
                BigInteger t = this.primeP;
                this.primeP = this.primeQ;
                this.primeQ = t;
            }
            // n = pq modulus bitlength must be exactly the size specified
            this.modulus = this.primeP.multiply(this.primeQ);
            if(this.modulus.bitLength() == this.keySize) {
                BigInteger pSub1 = this.primeP.subtract(BigInteger.ONE);
                BigInteger qSub1 = this.primeQ.subtract(BigInteger.ONE);
                BigInteger phi = pSub1.multiply(qSub1);
                // e must be co-prime to phi
                if(this.publicExponent.gcd(phi).equals(BigInteger.ONE)) {
                    this.privateExponent = this.publicExponent.modInverse(phi);
                    this.primeExponentP = this.publicExponent.modInverse(pSub1);
                    this.primeExponentQ = this.publicExponent.modInverse(qSub1);
                    // compute crt coefficient
                    this.crtCoefficient = this.primeQ.modInverse(this.primeP);
                }
                // the private exponent must fill the whole key length, otherwise new primes are tried
                if(this.privateExponent != null && (this.privateExponent.bitLength() + 7) / 8 == this.keySize / 8) {
                    return;
                }
            }
        }
    }
}
