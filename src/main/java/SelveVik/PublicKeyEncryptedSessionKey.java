/*
 * Models a packet that carries a session key protected under a recipient's public key, in versions
 * 3 and 6. parseBody reads the version, the recipient identity (key ID, or key version plus
 * fingerprint), the algorithm id and one or two algorithm-specific fields, and encodeBody writes
 * them back in that order. encryptSessionKey takes a key object and the stored fields and recovers
 * sessionKey and symmetricAlgorithm from them; decryptSessionKey goes the other way and turns
 * those two values into new field1 and field2 contents. Getters of parsed fields call
 * decodeIfNeeded first, and setters call startEncoding when they change something. The static ECDH
 * helpers derive a key-encryption key and AES-wrap or unwrap with it.
 */
package SelveVik;

public class PublicKeyEncryptedSessionKey extends PgpPacket {

    /**
     * parseBody accepts only 3 or 6; the version picks key ID versus fingerprint, and for
     * X25519/X448 whether field2 starts with a symmetric algorithm byte.
     */
    private int version;
    /**
     * Eight bytes; for version 6 parseBody copies it out of the fingerprint instead of reading it.
     */
    private PacketBuffer keyId = new PacketBuffer();
    private int publicKeyAlgorithm;
    /**
     * An MPI for RSA, ElGamal and ECDH, but raw point bytes with no length prefix for X25519 and
     * X448.
     */
    private PacketBuffer field1 = new PacketBuffer();
    /**
     * Second MPI for ElGamal, wrapped key data for ECDH, X25519 and X448, and empty for RSA.
     */
    private PacketBuffer field2 = new PacketBuffer();

    // v6
    private int keyVersion;
    /**
     * Used only for version 6; parseBody reads 20 bytes for key version 4 and 32 otherwise.
     */
    private ByteStringBuilder fingerprint = new ByteStringBuilder();

    // v3
    private byte symmetricAlgorithm;

    /**
     * Neither parseBody nor encodeBody touches this, so only setSessionKey or encryptSessionKey
     * fill it.
     */
    private ByteStringBuilder sessionKey = new ByteStringBuilder();

    /**
     * Creates new instance
     */
    public PublicKeyEncryptedSessionKey() {
        super();
        super.setTag(1);

        // Defaults describe a version 3 packet for a version 4 key. parseBody replaces
        // publicKeyAlgorithm, but symmetricAlgorithm changes only through its setter or recovery
        // in encryptSessionKey.
        version = 3;
        keyVersion = 4;
        publicKeyAlgorithm = 1;
        symmetricAlgorithm = 3;
    }


    /**
     * Gets the Version Number
     */
    public int getVersion() {
        // Calls decodeIfNeeded before reading, as each getter of a parsed field does.
        decodeIfNeeded();
        return version;
    }

    /**
     * Sets the Version Number
     */
    public void setVersion(int value) {
        // startEncoding runs only when the value actually changes, so setting the same version
        // again does nothing.
        if (version != value) {
            version = value;
            startEncoding();
        }
    }


    public int getKeyVersion() {
        decodeIfNeeded();
        return this.keyVersion;
    }

    public void setKeyVersion(int value) {
        if (this.keyVersion != value) {
            this.keyVersion = value;
            startEncoding();
        }
    }
    
    /**
     * Gets the Key ID
     */
    public byte[] getKeyId() {
        decodeIfNeeded();
        return keyId.getBytes();
    }

    /**
     * Sets the Key ID
     *
     */
    public void setKeyId(byte[] buffer, int bufferLength) {
        // hasPrefixBytes compares the first bufferLength bytes, so an identical ID leaves the
        // packet untouched; only that prefix of buffer is stored.
        if (!keyId.hasPrefixBytes(buffer, bufferLength)) {
            keyId.setBytesPrefix(buffer, bufferLength);
            startEncoding();
        }
    }


    public byte[] getFingerprint() {
        decodeIfNeeded();
        return fingerprint.getBytes();
    }
    
    public void setFingerprint(byte[] buffer, int bufferLength) {
        if (!fingerprint.hasPrefixBytes(buffer, bufferLength)) {
            fingerprint.setBytesPrefix(buffer, bufferLength);
            startEncoding();
        }
    }


    /**
     * Gets the Public-Key Algorithm
     */
    public int getPublicKeyAlgorithm() {
        decodeIfNeeded();
        return publicKeyAlgorithm;
    }

    /**
     * Sets the Public-Key Algorithm
     */
    public void setPublicKeyAlgorithm(int value) {
        if (publicKeyAlgorithm != value) {
            publicKeyAlgorithm = value;
            startEncoding();
        }
    }

    /**
     * Gets the first encoded Multiprecision Integer (MPI) field or an octet string for ECDH
     */
    public byte[] getField1() {
        decodeIfNeeded();
        return field1.getBytes();
    }

    /**
     * Gets the length of the encoded MPI
     */
    public int getField1Length() {
        decodeIfNeeded();
        return field1.getLength();
    }

    /**
     * Unlike the other setters, this always stores the bytes and calls startEncoding, even when
     * they are equal.
     */
    public void setField1(byte[] mpi, int length) {
        field1.setBytesPrefix(mpi, length);
        startEncoding();
    }

    /**
     * Gets the second encoded Multiprecision Integer (MPI) field or an octet string for ECDH
     */
    public byte[] getField2() {
        decodeIfNeeded();
        return field2.getBytes();
    }

    /**
     * Gets the length of the encoded MPI
     */
    public int getField2Length() {
        decodeIfNeeded();
        return field2.getLength();
    }

    public void setField2(byte[] mpi, int length) {
        field2.setBytesPrefix(mpi, length);
        startEncoding();
    }


    /**
     * No decodeIfNeeded here because this value is never parsed from the body.
     */
    public byte getSymmetricAlgorithm() {
        return symmetricAlgorithm;
    }
    
    public void setSymmetricAlgorithm(byte value) {
        if (symmetricAlgorithm != value) {
            symmetricAlgorithm = value;
            startEncoding();
        }
    }

    /**
     * Returns what encryptSessionKey recovered or setSessionKey stored, with no decodeIfNeeded
     * call.
     */
    public byte[] getSessionKey() {
        return sessionKey.getBytes();
    }

    public int getSessionKeyLength() {
        return sessionKey.getLength();
    }
    
    public void setSessionKey(byte[] buffer, int bufferLength) {
        if (!sessionKey.hasPrefixBytes(buffer, bufferLength)) {
            sessionKey.setBytesPrefix(buffer, bufferLength);
            startEncoding();
        }
    }


    /**
     * Recovers the session key from field1 and field2 using key, whose type must match the
     * algorithm id. ElGamal, RSA and ECDH yield a buffer of algorithm byte, session key and 16-bit
     * checksum, checked below. X25519/X448 set sessionKey directly and return early. hashedInfo
     * and kdfParams are used only by the ECDH branch.
     */
    public void encryptSessionKey(Object key, PacketBuffer hashedInfo, PacketBuffer kdfParams) throws ProtocolException {

        PacketBuffer overWire = new PacketBuffer();
        int algorithm = getPublicKeyAlgorithm();

        // ElGamal
        if (algorithm == 16) {
            // ElGamal is refused when FIPS mode is required or the FIPS-compliant API flag is set,
            // before the key type is even checked.
            if (PgpUtils.isFipsRequired() || CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            }
            if (!(key instanceof ElGamalKeyData)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            AbstractCodec codec = new ElGamalEngine();
            codec.sendRequest((ElGamalKeyData)key);

            // Both stored values go through the codec together to give the padded session key
            // data.
            overWire.setBytes(codec.encodeBatch(new byte[][] { getField1(), getField2() }));
        }
        // RSA
        else if (PgpUtils.isRsaAlgorithm(algorithm)) {
            if (!(key instanceof RsaKeyData)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            CipherEngine rsa = new CipherEngine();
            rsa.initRsa((RsaKeyData)key);

            // RSA uses only field1; field2 plays no part for this algorithm.
            overWire.setBytes(rsa.rsaDecrypt(getField1()));
        }
        // ECDH
        else if (algorithm == 18) {
            if (!(key instanceof EcKeyParams)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            EcKeyParams keyParams = (EcKeyParams)key;
            EcKeyParams recipientParams = new EcKeyParams();
            recipientParams.curve = keyParams.curve;
            // For Curve25519 the stored point carries a prefix that stripEdPrefix removes; other
            // curves use field1 unchanged as the encoded point.
            if (recipientParams.isCurve25519()) {

                // Remove PK algo
                recipientParams.setEncodedPoint(PgpUtils.stripEdPrefix(getField1()));
            }
            else {

                recipientParams.setEncodedPoint(getField1());
            }

            // field2 is the wrapped input; false selects unwrapping with padding removal, and the
            // result lands in overWire for the checksum step below.
            deriveAndWrapKey(overWire, false, getField2(), keyParams, recipientParams, hashedInfo, kdfParams);
        }
        // X25519 / X448
        else if (algorithm == 25 || algorithm == 26) {
            
            if (!(key instanceof EcKeyParams)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }
            EcKeyParams keyParams = (EcKeyParams)key;

            byte[] c1;
            // The leading byte goes into symmetricAlgorithm and is skipped, while for version 6
            // all of field2 is the wrapped key.
            if (version == 3) {
                // v3 stores the symmetric algorithm in front of the wrapped key
                this.symmetricAlgorithm = (byte)field2.charAt(0);
                c1 = field2.getBytesFrom(1);
            }
            else {
                c1 = field2.getBytes();
            }

            // field1 holds the sender's ephemeral point; rebuilding it on the key's curve lets
            // ecdhCrypt compute the shared secret with keyParams.
            EcKeyParams keySender = new EcKeyParams();
            keySender.curve = keyParams.curve;
            keySender.setEncodedPoint(this.field1.getBytes()); // X25519

            byte[] keyWrap = ecdhCrypt(keyParams, keySender, c1, false);

            // The unwrapped key is stored as it is, with no checksum, and the return skips the
            // checksum block that the other algorithms share.
            sessionKey.setBytesPrefix(keyWrap, keyWrap.length);
            return;
        }
        else {
            throw new ProviderException(508, "Unsupported asymmetric algorithm.");
        }

        // At least the algorithm byte and two checksum bytes are needed; exactly 3 bytes give an
        // empty key.
        if (overWire.getLength() < 3) {
            throw new ProviderException(508, "Invalid session key data.");
        }

        ByteStringBuilder sum = new ByteStringBuilder();
        ByteStringBuilder key2 = new ByteStringBuilder();
        PacketBuffer sum2 = new PacketBuffer();

        // symmetric_algorithm, session key and checksum
        sum.setBytesPrefix(overWire.getBytesFrom(overWire.getLength() - 2), 2);
        symmetricAlgorithm = overWire.getBytes()[0];

        // Example: 35 bytes hold the algorithm byte at index 0, key bytes 1 to 32 and the checksum
        // at 33 and 34, so key2 takes 35 - 3 = 32 bytes from index 1.
        key2.setBytesPrefix(overWire.getBytesFrom(1), overWire.getLength() - 3);

        // The checksum is recomputed over the key bytes only, not the algorithm byte, and compared
        // with the trailing two bytes.
        PgpUtils.appendChecksum16(key2.getBytes(), key2.getLength(), sum2);

        // sessionKey is appended to only after a match, but symmetricAlgorithm has already been
        // overwritten by then.
        if (!sum2.hasPrefixBytes(sum.getBytes(), sum.getLength())) {
            throw new ProviderException(130, "Invalid public key session key.");
        }

        // Session key
        sessionKey.appendBuffer(key2);
    }

    /**
     * Builds field1 and field2 from symmetricAlgorithm and sessionKey with the recipient's key,
     * the reverse of encryptSessionKey. ElGamal, RSA and ECDH protect algorithm byte, key and
     * checksum; X25519/X448 wrap the bare key. The ECDH and X25519/X448 branches generate a fresh
     * key pair each call, so repeated calls give different fields.
     */
    public void decryptSessionKey(Object key, PacketBuffer hashedInfo, PacketBuffer kdfParams) throws ProtocolException {

        PacketBuffer overWire = new PacketBuffer();
        // Payload layout is one algorithm byte, the key, then two checksum bytes, so a 32-byte key
        // gives 35 bytes.
        overWire.appendByte(getSymmetricAlgorithm());
        overWire.appendPrefix(sessionKey.getBytes(), sessionKey.getLength());
        PgpUtils.appendChecksum16(sessionKey.getBytes(), sessionKey.getLength(), overWire);

        int algorithm = getPublicKeyAlgorithm();

        // ElGamal
        if (algorithm == 16) {
            if (PgpUtils.isFipsRequired() || CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            }
            if (!(key instanceof ElGamalKeyData)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            AbstractCodec codec = new ElGamalEngine();
            codec.sendRequest((ElGamalKeyData)key);

            // decodeBatch yields two arrays, which become field1 and field2 in that order.
            byte[][] decoded = codec.decodeBatch(overWire.getBytes());
            setField1(decoded[0], decoded[0].length);
            setField2(decoded[1], decoded[1].length);
        }
        // RSA
        else if (PgpUtils.isRsaAlgorithm(algorithm)) {
            if (!(key instanceof RsaKeyData)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            CipherEngine rsa = new CipherEngine();
            rsa.initRsa((RsaKeyData)key);

            PacketBuffer mpi = new PacketBuffer();
            // Only field1 is filled; field2 is set empty so encodeBody writes a single MPI.
            mpi.setBytes(rsa.rsaEncrypt(overWire.getBytes()));
            setField1(mpi.getBytes(), mpi.getLength());
            setField2(emptyBytes, 0);
        }
        // ECDH
        else if (algorithm == 18) {
            if (!(key instanceof EcKeyParams)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            EcKeyParams keyParams = (EcKeyParams)key;
            PacketBuffer edv = new PacketBuffer();

            // EC Params
            EcKeyParams ecParams = CipherEngine.generateEdDsaKey(keyParams.curve);
            // ecParams is a new key pair on the recipient's curve; true selects padding and
            // wrapping, and edv receives the wrapped bytes.
            deriveAndWrapKey(edv, true, overWire.getBytes(), ecParams, keyParams, hashedInfo, kdfParams);

            byte[] field1;
            // Curve25519 points get the prefix from addEdPrefix, matching the strip in
            // encryptSessionKey; other curves use encodePoint(false).
            if (ecParams.isCurve25519()) {
                field1 = PgpUtils.addEdPrefix(ecParams.encodePoint());
            }
            else {
                field1 = ecParams.encodePoint(false);
            }
            setField1(field1, field1.length);

            // length-prefixed wrapped key
            overWire.clear();
            // field2 becomes a one-byte length followed by the wrapped key; for example, 48
            // wrapped bytes give 49 bytes starting with 48.
            writeUnsigned(overWire, edv.getLength(), 1);
            overWire.appendPrefix(edv.getBytes(), edv.getLength());

            setField2(overWire.getBytes(), overWire.getLength());
        }
        // X25519 / X448
        else if (algorithm == 25 || algorithm == 26) {

            if (!(key instanceof EcKeyParams)) {
                throw new ProviderException(508, "Mismatch key and algorithm.");
            }

            // Only version 3 carries the algorithm byte, so only it is checked against the three
            // AES ids 7, 8 and 9.
            int symmetricAlgo = getSymmetricAlgorithm();
            if (version == 3 && symmetricAlgo != 7 && symmetricAlgo != 8
                    && symmetricAlgo != 9) {

                throw new ProviderException(123, "The symmetric algorithm used MUST be AES-128, AES-192 or AES-256.");
            }

            EcKeyParams recipientKey = (EcKeyParams)key;

            // Generate ephemeral key
            EcKeyParams senderKey = CipherEngine.generateEdDsaKey(recipientKey.curve);

            // Unlike the other branches, the bare session key is wrapped, with no algorithm byte
            // or checksum.
            byte[] keyWrap = ecdhCrypt(senderKey, recipientKey, this.sessionKey.getBytes(), true);

            // field1 is the ephemeral public point that encryptSessionKey rebuilds to recompute
            // the shared secret.
            setField1(senderKey.encodePoint(), senderKey.encodePoint().length);

            overWire.clear();
            // Version 3 puts the algorithm byte in front of the wrapped key; encryptSessionKey
            // strips it off again.
            if (version == 3) {
                writeUnsigned(overWire, getSymmetricAlgorithm(), 1);
            }
            overWire.appendPrefix(keyWrap, keyWrap.length);

            setField2(overWire.getBytes(), overWire.getLength());
        }
        else {
            throw new ProviderException(508, "Unsupported asymmetric algorithm.");
        }
    }


    /**
     * Writes the version, recipient identity, algorithm id and fields in the order parseBody reads
     * them; any id without a case throws.
     */
    @Override
    protected void encodeBody(PacketBuffer out) throws ProviderException {
        writeUnsigned(out, version, 1);

        // Key ID
        if (version == 6) {
            // The length byte counts the key version byte plus the fingerprint, for example 1 + 20
            // = 21 for a 20-byte fingerprint.
            writeUnsigned(out, 1 + fingerprint.getLength(), 1);
            writeUnsigned(out, keyVersion, 1);
            out.appendPrefix(fingerprint.getBytes(), fingerprint.getLength());
        }
        else {
            writeKeyId(out, keyId.getBytes(),keyId.getLength());
        }

        // Key Algorithm
        writeUnsigned(out, publicKeyAlgorithm, 1);

        // Public key
        if (field1.getLength() <= 0) {
            // Every supported algorithm needs field1, so an empty one fails before any
            // algorithm-specific output.
            throw new ProviderException(113, PgpUtils.getErrorMessage(113));
        }

        if (PgpUtils.isRsaAlgorithm(publicKeyAlgorithm)) {
            writeBits(out, field1.getBytes(), field1.getLength());
        }
        else if (publicKeyAlgorithm == 16) {
            writeBits(out, field1.getBytes(), field1.getLength());
            writeBits(out, field2.getBytes(), field2.getLength());
        }
        else if (publicKeyAlgorithm == 18) {
            // No length byte is written for field2 here, so any length prefix has to be inside
            // field2 already, as decryptSessionKey builds it.
            writeBits(out, field1.getBytes(), field1.getLength());
            out.appendPrefix(field2.getBytes(), field2.getLength());
        }
        else if (publicKeyAlgorithm == 25 || publicKeyAlgorithm == 26) {
            // field1 goes out raw, then a length byte and field2; for version 3 that length
            // includes the leading algorithm byte.
            out.appendPrefix(field1.getBytes(), field1.getLength());
            writeUnsigned(out, field2.getLength(), 1);
            out.appendPrefix(field2.getBytes(), field2.getLength());
        }
        else {
            // Unknown ids throw with the algorithm's name in the message.
            PacketBuffer msg = new PacketBuffer();
            msg.setString("Unsupport public-key algorithms: ");
            msg.append(PgpUtils.getPublicKeyAlgorithmName(publicKeyAlgorithm));
            throw new ProviderException(109, msg.getText());
        }
    }

    /**
     * Reads the body in encodeBody's order; the version decides how the recipient is identified,
     * and the algorithm id decides how the fields are laid out.
     */
    @Override
    protected void parseBody() throws ProviderException {

        version = readUnsigned(1);
        if (version != 3 && version != 6) {
            throw new ProviderException(108, "Unsupport version of Public-Key Encrypted Session Key Packet.");
        }

        if (version == 6) {
            // A zero byte means no recipient is named, so fingerprint and keyId are cleared.
            // Otherwise the byte's value is not used further: the fingerprint size follows from
            // keyVersion alone.
            if (readUnsigned(1) > 0) {
                keyVersion = readUnsigned(1);
                fingerprint.clear();
                // 20 bytes for key version 4 and 32 for any other key version.
                int count = keyVersion == 4 ? 20 : 32;
                readBytesToStream(fingerprint, count);
                // The key ID is the first 8 fingerprint bytes for key version 6 and the last 8
                // otherwise, for example bytes 12 to 19 of a 20-byte fingerprint.
                if (keyVersion == 6)
                    keyId.setBytesPrefix(fingerprint.getBytes(), 8);
                else
                    keyId.setBytesPrefix(fingerprint.getBytesAt(fingerprint.getLength() - 8), 8);
            }
            else {
                fingerprint.clear();
                keyId.clear();
            }
        }
        else {
            // Version 3 carries the key ID directly and implies key version 4.
            keyId.clear();
            readKeyId(keyId);
            keyVersion = 4;
        }

        publicKeyAlgorithm = readUnsigned(1);

        // Clearing first means an id with no case below leaves both fields empty rather than
        // holding old data; such ids raise no error here.
        field1.clear();
        field2.clear();

        // RSA
        if (PgpUtils.isRsaAlgorithm(publicKeyAlgorithm)) {
            readMpi(field1);
        }
        // ElGamal
        else if (publicKeyAlgorithm == 16) {
            readMpi(field1);
            readMpi(field2);
        }
        // ECDH
        else if (publicKeyAlgorithm == 18) {
            readMpi(field1);
            // ECDH's wrapped key has a one-byte length before it, which is consumed here and not
            // kept in field2.
            int length = readUnsigned(1);
            readBytesInto(field2, length);
        }
        // X25519
        else if (publicKeyAlgorithm == 25) {
            // X25519 points are a fixed 32 bytes, read with no length prefix.
            readBytesInto(field1, 32);

            int length = readUnsigned(1);
            readBytesInto(field2, length);
        }
        // X448
        else if (publicKeyAlgorithm == 26) {
            // X448 points are a fixed 56 bytes, also read with no length prefix.
            readBytesInto(field1, 56);

            int length = readUnsigned(1);
            readBytesInto(field2, length);
        }
    }

    @Override
    public String toString() {
        // super.toString() is called before text is appended to, and its return value is dropped.
        super.toString();

        text.append("\r\n\tVersion: ");
        text.append(getVersion());

        // Version 3 shows the 8-byte key ID; any other version shows key version and fingerprint
        // instead.
        if (getVersion() == 3) {
            text.append("\r\n\tKeyId: ");
            PgpUtils.appendFingerprintHex(getKeyId(), 8, text);
        }
        else {
            text.append("\r\n\tKeyVersion: ");
            text.append(this.keyVersion);
            text.append("\r\n\tKeyFingerprint: ");
            PgpUtils.appendFingerprintHex(this.fingerprint.getBytes(), this.fingerprint.getLength(), text);
        }

        text.append("\r\n\tPublic-key algorithm: ");
        text.append(PgpUtils.getPublicKeyAlgorithmName(getPublicKeyAlgorithm()));

        // Only version 3 prints the symmetric algorithm.
        if (version == 3) {
            text.append("\r\n\tSymmetric algorithm: ");
            text.append(PgpUtils.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
        }

        // RSA prints field1 alone; ElGamal, ECDH, X25519 and X448 print both fields.
        if (PgpUtils.isRsaAlgorithm(getPublicKeyAlgorithm())) {
            text.append("\r\n\tField1: ");
            PgpUtils.appendFingerprintHex(getField1(),getField1Length(),text);
        }
        else if (getPublicKeyAlgorithm() == 16 || getPublicKeyAlgorithm() == 18 ||
                 getPublicKeyAlgorithm() == 25 || getPublicKeyAlgorithm() == 26) {
            
            text.append("\r\n\tField1: ");
            PgpUtils.appendFingerprintHex(getField1(),getField1Length(),text);
            text.append("\r\n\tField2: ");
            PgpUtils.appendFingerprintHex(getField2(),getField2Length(),text);
        }
        else {
            // unsupported
            text.append("\r\nUnsupported public-key algorithm");
        }

        return text.getText();
    }


// #region *** ECDH ***
    public static void deriveAndWrapKey(PacketBuffer out, boolean encrypt, byte[] input, EcKeyParams keyParams, EcKeyParams recipientParams, PacketBuffer hashedInfo, PacketBuffer kdfParams) throws ProtocolException {
        // Derives a key-encryption key from keyParams, recipientParams and the KDF inputs. With
        // encrypt true it pads input and AES-wraps it; with false it unwraps input and strips the
        // padding. out gets the result. kdfParams needs at least 4 bytes, with the hash id at
        // index 2 and the symmetric id at index 3.
        PacketBuffer pki = new PacketBuffer();
        int cipherKeyLength = input.length;

        int errorCode = encrypt ? 123 : 130;
        char hashAlgo = kdfParams.charAt(2);
        char symmAlgo = kdfParams.charAt(3);

        // Only symmetric ids 7, 8 and 9 pass, and then only hash ids 8, 9 and 10.
        if (symmAlgo == 7 || symmAlgo == 8 || symmAlgo == 9) {
            // NOP
        }
        else {
            throw new ProviderException(errorCode, "Unsupported KDF symmetric algorithm.");
        }

        if (hashAlgo == 8 || hashAlgo == 9 || hashAlgo == 10) {
            // NOP
        }
        else {
            throw new ProviderException(errorCode, "Unsupported KDF Hash algorithm.");
        }

        // pki holds the curve OID for the KDF call below and is reused for padding afterwards, so
        // this order must stay.
        writeOid(pki, PgpUtils.getCurveOid(recipientParams.curve));

        // Param - Key derivation parameters
        byte[] param = new byte[] { 18 };

        // Add default sender string
        byte[] paramU = StringUtil.toBytes("Anonymous Sender    ");
        // The fixed sender string above is 20 characters, trailing spaces included, and goes to
        // the KDF together with the hash name.
        String kdfHash = PgpUtils.getHashAlgorithmName(hashAlgo);

        // ---- Derive key wrap key ----
        PacketBuffer kek = new PacketBuffer();
        CipherEngine rsa = new CipherEngine();

        rsa.initEdDsa(keyParams);
        kek.setBytes(rsa.ecKdf(recipientParams, kdfHash, pki.getBytes(), param, kdfParams.getBytes(), paramU, hashedInfo.getBytes()));
        // The KDF output is cut to the cipher's key size in bytes, for example 256 bits give 32
        // bytes.
        kek.truncate(PgpUtils.getCipherKeyBits(symmAlgo) / 8);

        // Pad remaining bytes
        if (encrypt) {
            // Pad to a multiple of 8 bytes, each padding byte holding the padding length
            int rest = 8 - (cipherKeyLength % 8);

            // Example: a 35-byte input has 35 % 8 = 3, so rest = 5 and five bytes of value 5 make
            // 40. A 40-byte input gets eight bytes of 8, so padding is never empty.
            pki.setBytesPrefix(input, cipherKeyLength);
            for (int count = 0; count < rest; count++)
                pki.appendChar((char)rest);

            input = pki.getBytes();
            cipherKeyLength = pki.getLength();
        }

        AesKeyWrap aesKey = new AesKeyWrap();
        PacketBuffer output = new PacketBuffer();
        try {
            if (encrypt) {
                // Both directions use the whole padded or received buffer from offset 0.
                output.setBytes(aesKey.wrap(kek.getBytes(), input, 0, cipherKeyLength));
            }
            else {
                output.setBytes(aesKey.unwrap(kek.getBytes(), input, 0, cipherKeyLength));
            }

        }
        catch (Exception err) {

            // Any wrap or unwrap failure becomes a ProviderException with errorCode and a fixed
            // message; the cause is not kept.
            pki.clear();
            pki.appendFormat("Failed to %s AES cipher", new Object[] { encrypt ? "wrap" : "unwrap" });
            throw new ProviderException(errorCode, pki.getText());
        }

        cipherKeyLength = output.getLength();
        if (!encrypt) {
            // Remove padding
            char check = 0;
            // Unwrapped data must be longer than 8 bytes, and its last byte, the padding length,
            // may exceed neither the data length nor 16.
            if (cipherKeyLength <= 8) {
                // error
                throw new ProviderException(508, "Invalid padded session key.");
            }
            else if ((check = output.charAt(cipherKeyLength - 1)) > cipherKeyLength || check > 0x10) {
                // error
                throw new ProviderException(508, "Invalid padded session key.");
            }

            // Example: 40 bytes ending in 5 leave 35, while a last byte of 0 removes nothing.
            cipherKeyLength -= output.charAt(cipherKeyLength - 1);
        }

        // Only the first cipherKeyLength bytes go to out, which drops the padding after
        // unwrapping.
        out.setBytesPrefix(output.getBytes(), cipherKeyLength);
    }

    /**
     * Wraps (encrypt true) or unwraps sessionKey for X25519/X448. The key comes from the shared
     * secret of keyParams with recipientParams, hashed with a curve label and both public points,
     * and is then used for AES key wrap.
     */
    static byte[] ecdhCrypt(EcKeyParams keyParams, EcKeyParams recipientParams, byte[] sessionKey, boolean encrypt) throws ProtocolException {
        CipherEngine rsa = new CipherEngine();
        rsa.initEdDsa(keyParams);
        // The shared secret is computed with id 99 and three empty byte arrays as extra inputs.
        byte[] shareKey = rsa.ecdhDeriveWith(recipientParams, 99, CryptoConfigBase.EMPTY_BYTES, CryptoConfigBase.EMPTY_BYTES, CryptoConfigBase.EMPTY_BYTES);

        byte[] label;
        int symmAlgoID;
        int aesKeyLength;
        // Curve25519 selects its label, derivation id 3 and a 16-byte key; any other curve is
        // handled as X448, with id 5 and 32 bytes.
        if (recipientParams.isCurve25519()) {
            label = StringUtil.toBytes("OpenPGP X25519");
            symmAlgoID = 3;
            aesKeyLength = 16;
        }
        else {
            label = StringUtil.toBytes("OpenPGP X448");
            symmAlgoID = 5;
            aesKeyLength = 32;
        }

        ByteStringBuilder outPoint = new ByteStringBuilder();
        // The ephemeral point always comes first and the recipient's second. When wrapping,
        // keyParams is the ephemeral key; when unwrapping, recipientParams is the sender point
        // from field1. That is why the order swaps.
        if (encrypt) {
            outPoint.append(keyParams.encodePoint());
            outPoint.append(recipientParams.encodePoint());
        }
        else {
            outPoint.append(recipientParams.encodePoint());
            outPoint.append(keyParams.encodePoint());
        }

        outPoint.append(shareKey);

        // Derive
        byte[] kek;
        AesKeyWrap aesKey = new AesKeyWrap();
        try {
            // kek is aesKeyLength bytes long and is used for the whole sessionKey buffer from
            // offset 0.
            kek = PgpUtils.deriveKey(symmAlgoID, label, CryptoConfigBase.EMPTY_BYTES, outPoint.getBytes(), aesKeyLength);
            if (encrypt) {
                return aesKey.wrap(kek, sessionKey, 0, sessionKey.length);
            }
            else {
                return aesKey.unwrap(kek, sessionKey, 0, sessionKey.length);
            }

        }
        catch (Exception err) {
            // A failure in derivation or in wrapping becomes a ProviderException, 123 when
            // wrapping and 130 when unwrapping, with the cause described in the message.
            if (encrypt)
                throw new ProviderException(123, "Failed to encrypt session key. " + ProviderException.describe(err));
            else
                throw new ProviderException(130, "Failed to decrypt session key. " + ProviderException.describe(err));
        }
    }
    // #endregion
}
