/*
 * Holds one public-key packet: its version, creation time, algorithm, and the key material that
 * algorithm uses, kept in PacketBuffer fields. parseBody reads these fields from the packet body
 * and encodeBody writes them back in the same order. Getters call ensureLoaded() first, and
 * setters call markModified(). getKeyObject and setKeyObject convert between the fields and RSA,
 * DSA, ElGamal or EC key objects, chosen by the algorithm value. Key IDs, key grips and key file
 * paths derive from the fingerprint or the key object, and the fingerprint digest is cached until
 * hasChanged() reports a change.
 */
package SelveVik;

class PublicKeyPacket extends BasePacket {

    /**
     * Accepted values are 2, 3, 4 and 6; checkVersion rejects any other when parsing, encoding,
     * hashing or deriving IDs.
     */
    protected int version; // Version
    /**
     * Written with writeTime and read with readTime; a new packet takes the time of construction.
     */
    private long creationTime; // Created time
    /**
     * Read and written as 2 bytes, only for versions 2 and 3.
     */
    private int expireDays; // Expire Days
    /**
     * Steers every switch below: 1 to 3 use N and E, 16 and 17 use the P/Q/G/Y integers, 18, 19
     * and 22 use a curve OID plus point, and 25 to 28 use fixed-size raw points.
     */
    protected byte algorithm; // Algorithm
    /**
     * Which multiprecision integers are used depends on algorithm: N and E for 1 to 3, P, G and Y
     * for 16, and P, Q, G and Y for 17.
     */
    protected PacketBuffer mpiN;
    protected PacketBuffer mpiE;
    protected PacketBuffer mpiP;
    protected PacketBuffer mpiQ;
    protected PacketBuffer mpiG;
    protected PacketBuffer mpiY;
    /**
     * -1 until set. For 25 to 28 it is fixed by the algorithm (5, 6, 3 and 4); for 18, 19 and 22
     * it comes from the parsed curve OID.
     */
    protected int curveId;
    /**
     * MPI-framed in the body for 18, 19 and 22, raw bytes for 25 to 28.
     */
    protected PacketBuffer ecPoint; // EC key
    /**
     * Only used for algorithm 18; it must be exactly 4 bytes: a length byte followed by the 3
     * bytes it counts.
     */
    protected PacketBuffer kdfParams;
    /**
     * Cached fingerprint digest, filled by getFingerprintBytes and carried over by both copy
     * methods.
     */
    private ByteStringBuilder encoded = new ByteStringBuilder();

    /**
     * A new packet gets tag 6, version 4, the current time, algorithm 1, zero expiry days and
     * curve -1. Every buffer starts empty rather than null, so the getters and copy methods can
     * read them at once.
     */
    public PublicKeyPacket() {
        this.mpiN = new PacketBuffer();
        this.mpiE = new PacketBuffer();
        this.mpiP = new PacketBuffer();
        this.mpiQ = new PacketBuffer();
        this.mpiG = new PacketBuffer();
        this.mpiY = new PacketBuffer();
        this.ecPoint = new PacketBuffer();
        this.kdfParams = new PacketBuffer();

        setTag(6);
        version = 4;
        creationTime = PgpUtils.getCurrentTime();
        algorithm = 1;
        expireDays = 0;
        curveId = -1;
    }

    /**
     * Every getter calls ensureLoaded() before reading its field; the setters skip that and call
     * markModified() instead.
     */
    public int getVersion() {
        ensureLoaded();
        return version;
    }

    public long getCreationTime() {
        ensureLoaded();
        return creationTime;
    }

    public int getExpireDays() {
        ensureLoaded();
        return expireDays;
    }

    public byte getAlgorithm() {
        ensureLoaded();
        return algorithm;
    }

    /**
     * Marks the packet modified only when the value differs, whereas the other setters mark it on
     * every call, even with an unchanged value.
     */
    public void setAlgorithm(byte value) {
        if (algorithm != value) {
            algorithm = value;
            markModified();
        }
    }

    public byte[] getMpiN() {
        ensureLoaded();
        return mpiN.getData();
    }

    public int getMpiNLength() {
        ensureLoaded();
        return mpiN.getLength();
    }

    /**
     * Stores length bytes of value as N; the other MPI and point setters follow this pattern.
     */
    public void setMpiN(byte[] value, int length) {
        mpiN.setData(value, length);
        markModified();
    }

    public byte[] getMpiE() {
        ensureLoaded();
        return mpiE.getData();
    }

    public int getMpiELength() {
        ensureLoaded();
        return mpiE.getLength();
    }

    public void setMpiE(byte[] value, int length) {
        mpiE.setData(value, length);
        markModified();
    }

    public byte[] getMpiP() {
        ensureLoaded();
        return mpiP.getData();
    }

    public int getMpiPLength() {
        ensureLoaded();
        return mpiP.getLength();
    }

    public void setMpiP(byte[] value, int length) {
        mpiP.setData(value, length);
        markModified();
    }

    public byte[] getMpiQ() {
        ensureLoaded();
        return mpiQ.getData();
    }

    public int getMpiQLength() {
        ensureLoaded();
        return mpiQ.getLength();
    }

    public void setMpiQ(byte[] value, int length) {
        mpiQ.setData(value, length);
        markModified();
    }

    public byte[] getMpiG() {
        ensureLoaded();
        return mpiG.getData();
    }

    public int getMpiGLength() {
        ensureLoaded();
        return mpiG.getLength();
    }

    public void setMpiG(byte[] value, int length) {
        mpiG.setData(value, length);
        markModified();
    }

    public byte[] getMpiY() {
        ensureLoaded();
        return mpiY.getData();
    }

    public int getMpiYLength() {
        ensureLoaded();
        return mpiY.getLength();
    }

    public void setMpiY(byte[] value, int length) {
        mpiY.setData(value, length);
        markModified();
    }

    public int getCurveId() {
        ensureLoaded();
        return curveId;
    }

    public void setCurveId(int value) {
        curveId = value;
        markModified();
    }

    public byte[] getEcPoint() {
        ensureLoaded();
        return ecPoint.getData();
    }

    public int getEcPointLength() {
        ensureLoaded();
        return ecPoint.getLength();
    }

    public void setEcPoint(byte[] value, int length) {
        ecPoint.setData(value, length);
        markModified();
    }

    /**
     * There is no setter; the buffer is filled by parseBody, or by the defaults encodeBody stores
     * for algorithm 18.
     */
    public byte[] getKdfParams() {
        ensureLoaded();
        return kdfParams.getData();
    }

    public int getKdfParamsLength() {
        ensureLoaded();
        return kdfParams.getLength();
    }

    /**
     * Delegates to the base body length; it is the hashed length in the fingerprint and the length
     * handed to copyFromAt for tags 5 and 7.
     */
    public int getPublicBodyLength() {
        return getBodyLength();
    }

    /**
     * Validates the version, then builds a key object from the fields the algorithm selects.
     * Unknown algorithms throw ProviderException 109 naming the algorithm. ElGamal, X25519, X448,
     * Ed448 and Ed25519 also throw 109 when fipsCompliantApi is set, while 1 to 3, 17, 18, 19 and
     * 22 have no such check.
     */
    public Object getKeyObject() {
        checkVersion(getVersion());

        // Algorithms 1, 2 and 3 all yield the same RSA shape built from N and E.
        if (getAlgorithm() == 1 || getAlgorithm() == 2 || getAlgorithm() == 3) {
            RsaKeyData resultKey = new RsaKeyData();
            resultKey.modulus = getMpiN();
            resultKey.publicExponent = getMpiE();

            return resultKey;
        } else if (getAlgorithm() == 17) {
            DsaKeyData resultKey = new DsaKeyData();
            resultKey.y = getMpiY();
            resultKey.p = getMpiP();
            resultKey.g = getMpiG();
            resultKey.q = getMpiQ();

            return resultKey;
        } else if (getAlgorithm() == 19 || getAlgorithm() == 18 || getAlgorithm() == 22) {
            // The curve is assigned on this object before usesRawPoint() is asked. The stored
            // point is then either converted with toRawPoint or parsed by decodePoint.
            EcKeyParams resultKey = new EcKeyParams();
            resultKey.curve = getCurveId();

            if (resultKey.usesRawPoint()) {
                resultKey.publicKey = PgpUtils.toRawPoint(getEcPoint());
            } else {
                resultKey.decodePoint(getEcPoint());
            }
            return resultKey;
        } else if (this.getAlgorithm() == 16) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            }

            ElGamalKeyData resultKey = new ElGamalKeyData();
            resultKey.p = getMpiP();
            resultKey.g = getMpiG();
            resultKey.y = getMpiY();

            return resultKey;
        } else if (getAlgorithm() == 25) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "X25519 is not a FIPS compliant algorithm.");
            }

            // The fixed-size algorithms use a hard-wired curve number instead of the stored
            // curveId and return the stored point bytes unchanged; 26, 27 and 28 below follow the
            // same form.
            EcKeyParams resultKey = new EcKeyParams();
            resultKey.curve = 5;
            resultKey.publicKey = getEcPoint();

            return resultKey;
        } else if (getAlgorithm() == 26) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "X448 is not a FIPS compliant algorithm.");
            }

            EcKeyParams resultKey = new EcKeyParams();
            resultKey.curve = 6;
            resultKey.publicKey = getEcPoint();

            return resultKey;
        } else if (getAlgorithm() == 28) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "Ed448 is not a FIPS compliant algorithm.");
            }

            EcKeyParams resultKey = new EcKeyParams();
            resultKey.curve = 4;
            resultKey.publicKey = getEcPoint();

            return resultKey;
        } else if (getAlgorithm() == 27) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "Ed25519 is not a FIPS compliant algorithm.");
            }

            EcKeyParams resultKey = new EcKeyParams();
            resultKey.curve = 3;
            resultKey.publicKey = getEcPoint();

            return resultKey;
        } else {
            PacketBuffer textBuilder = new PacketBuffer();
            textBuilder.setText("Unsupport public-key algorithms: ");
            textBuilder.append(PgpUtils.getPublicKeyAlgorithmName(this.getAlgorithm()));

            throw new ProviderException(109, textBuilder.getText());
        }
    }

    /**
     * packetTag is used as the algorithm value: it is stored first, then keyData is cast to the
     * class that value expects, so a mismatched object fails with ClassCastException. Since the
     * algorithm is stored before any check, the unsupported-algorithm message names the value
     * passed in.
     */
    public void setKeyObject(int packetTag, Object keyData) {
        setAlgorithm((byte) packetTag);

        if (packetTag == 1) {
            RsaKeyData rsaKey = (RsaKeyData) keyData;

            // 去除前导0
            while (rsaKey.modulus[0] == 0) {
                // Each pass drops one leading byte. For example, a 257-byte modulus starting with
                // 0x00 becomes 256 bytes before it is stored as N.
                byte[] newValue = new byte[rsaKey.modulus.length - 1];
                PgpUtils.copyBytes(rsaKey.modulus, 1, newValue, 0, newValue.length);
                rsaKey.modulus = newValue;
            }

            setMpiN(rsaKey.modulus, rsaKey.modulus.length);
            setMpiE(rsaKey.publicExponent, rsaKey.publicExponent.length);
        } else if (packetTag == 17) {
            DsaKeyData dsaKey = (DsaKeyData) keyData;

            // Each MPI takes its whole array, since the array length is passed as the length.
            setMpiY(dsaKey.y, dsaKey.y.length);
            setMpiP(dsaKey.p, dsaKey.p.length);
            setMpiG(dsaKey.g, dsaKey.g.length);
            setMpiQ(dsaKey.q, dsaKey.q.length);
        } else if (packetTag == 16) {
            // This check runs after setAlgorithm, so a rejected call still leaves algorithm 16
            // stored.
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            }

            ElGamalKeyData elGamalKey = (ElGamalKeyData) keyData;

            setMpiP(elGamalKey.p, elGamalKey.p.length);
            setMpiG(elGamalKey.g, elGamalKey.g.length);
            setMpiY(elGamalKey.y, elGamalKey.y.length);
        } else if (packetTag == 22 || packetTag == 19 || packetTag == 18) {
            EcKeyParams ecKey = (EcKeyParams) keyData;

            // Edwards and Montgomery points go through MPI point encoding.
            if (ecKey.isEdwardsCurve() || ecKey.isMontgomeryCurve()) {
                setCurveId(ecKey.curve);
                byte[] encoded = PgpUtils.toMpiPoint(ecKey.publicKey);
                setEcPoint(encoded, encoded.length);
            } else {
                // Other curves store whatever encodePoint(false) returns as the point.
                setCurveId(ecKey.curve);
                byte[] kdfParams = ecKey.encodePoint(false);
                setEcPoint(kdfParams, kdfParams.length);
            }
        } else if (packetTag == 25 || packetTag == 26 || packetTag == 27 || packetTag == 28) {
            EcKeyParams ecKey = (EcKeyParams) keyData;

            // The fixed-size algorithms store the key object's curve and its public key bytes as
            // given.
            setCurveId(ecKey.curve);
            setEcPoint(ecKey.publicKey, ecKey.publicKey.length);
        } else {
            PacketBuffer textBuilder = new PacketBuffer();
            textBuilder.setText("Unsupport public-key algorithms: ");
            textBuilder.append(PgpUtils.getPublicKeyAlgorithmName(this.getAlgorithm()));

            throw new ProviderException(109, textBuilder.getText());
        }
    }

    /**
     * Appends an 8-byte key ID. Version 6 takes the first 8 fingerprint bytes. Version 4 keeps the
     * last 8; for example, with a 20-byte fingerprint removeFirst(12) leaves bytes 12 to 19.
     * Versions 2 and 3 take the last 8 bytes of N without hashing.
     */
    public void writeKeyId(PacketBuffer keyId) {
        checkVersion(getVersion());
        PacketBuffer temp = new PacketBuffer();

        if (getVersion() == 6) {
            writeFingerprint(temp);
            keyId.appendBytes(temp.getData(), 8);
        } else if (getVersion() == 4) {
            writeFingerprint(temp);
            temp.removeFirst(temp.getLength() - 8);
            keyId.appendBytes(temp.getData(), 8);
        } else {
            // This branch reads mpiN directly instead of through a getter, so it loads the packet
            // itself first.
            ensureLoaded();

            keyId.appendBytes(mpiN.getBytesFrom(mpiN.getLength() - 8), 8);
        }
    }

    /**
     * The key material written here is just the key ID.
     */
    public void encodeKeyMaterial(PacketBuffer keyId) {
        writeKeyId(keyId);
    }

    /**
     * Appends ".key" to the key grip and joins that name onto revoke, writing the result into
     * fingerprint. Any error from computing the grip propagates.
     */
    public void getKeyFilePath(String revoke, PacketBuffer fingerprint) {
        PacketBuffer temp = new PacketBuffer();
        writeKeyGrip(temp);
        temp.append(".key");

        PgpUtils.joinPath(revoke, temp.getText(), fingerprint);
    }

    /**
     * The grip is computed from getKeyObject, so it is subject to the same algorithm and FIPS
     * errors.
     */
    public void writeKeyGrip(PacketBuffer finger) throws ProviderException {
        KeyGripCalculator.computeKeyGrip(getKeyObject(), finger);
    }

    public void writeFingerprint(PacketBuffer finger) throws ProviderException {
        finger.appendAll(getFingerprintBytes());
    }

    public byte[] getFingerprint() throws ProviderException {
        return getFingerprintBytes();
    }

    /**
     * Returns the cached digest unless the cache is empty or hasChanged() is true. For version 4
     * the hashed data is 0x99, a 2-byte body length and the body; for version 6 it is 0x9b, a
     * 4-byte length and the body; versions 2 and 3 hash only the N and E bytes, with no prefix.
     */
    public byte[] getFingerprintBytes() throws ProviderException {
        checkVersion(getVersion());

        if (encoded.getLength() <= 0 || hasChanged()) {
            PacketBuffer toHash = new PacketBuffer();

            // The value handed to createDigest differs per version: 8 for version 6, 2 for version
            // 4, and 1 for versions 2 and 3.
            int bodyOffset = 1;
            if (getVersion() == 6) {
                toHash.appendByte((byte) 0x9b);
                writeInt(toHash, this.getPublicBodyLength(), 4);
                bodyOffset = 8;
            } else if (getVersion() == 4) {
                toHash.appendByte((byte) 0x99);
                writeInt(toHash, this.getPublicBodyLength(), 2);
                bodyOffset = 2;
            }

            CryptoFacade hashEngine = PgpUtils.createDigest(bodyOffset);
            try {
                if (getVersion() == 4 || getVersion() == 6) {
                    // Versions 4 and 6 hash the first getPublicBodyLength() bytes of the stored
                    // body.
                    toHash.appendBytes(this.getBody(), this.getPublicBodyLength());
                } else if (getVersion() == 2 || getVersion() == 3) {
                    toHash.appendBytes(this.getMpiN(), this.getMpiNLength());
                    toHash.appendBytes(this.getMpiE(), this.getMpiELength());
                }

                PgpUtils.finishContext(hashEngine, toHash.getData(), toHash.getLength());
                PgpUtils.writeContextDigest(hashEngine, encoded);
            } catch (ProtocolException error) {
                throw new ProviderException(error);
            }
        }

        return encoded.getData();
    }

    /**
     * Only versions 2, 3, 4 and 6 pass; any other throws ProviderException 108 with the version in
     * its message.
     */
    private void checkVersion(int value) {
        if (!(value == 2 || value == 3 || value == 4 || value == 6)) {
            PacketBuffer error = new PacketBuffer();
            error.setText("Do not support version ");
            error.append(value);
            error.append(" public key or public-subkey packet");

            throw new ProviderException(108, error.getText());
        }
    }

    @Override
    protected void encodeBody(PacketBuffer stream) throws ProviderException {
        checkVersion(this.version);
        this.writeInt(stream, this.version, 1);
        this.writeTime(stream, this.creationTime);

        if (this.version == 2 || this.version == 3) {
            this.writeInt(stream, this.expireDays, 2);
        }

        this.writeInt(stream, this.algorithm, 1);

        PacketBuffer body = new PacketBuffer();
        switch (this.algorithm) {
            case 1:
            case 2:
            case 3:
                this.writeMpi(body, this.mpiN.getData(), this.mpiN.getLength());
                this.writeMpi(body, this.mpiE.getData(), this.mpiE.getLength());
                break;
            case 16:
                this.writeMpi(body, this.mpiP.getData(), this.mpiP.getLength());
                this.writeMpi(body, this.mpiG.getData(), this.mpiG.getLength());
                this.writeMpi(body, this.mpiY.getData(), this.mpiY.getLength());
                break;
            case 17:
                this.writeMpi(body, this.mpiP.getData(), this.mpiP.getLength());
                this.writeMpi(body, this.mpiQ.getData(), this.mpiQ.getLength());
                this.writeMpi(body, this.mpiG.getData(), this.mpiG.getLength());
                this.writeMpi(body, this.mpiY.getData(), this.mpiY.getLength());
                break;
            case 19:
            case 18:
            case 22: {
                this.writeOid(body, PgpUtils.getCurveOid(this.getCurveId()));
                this.writeMpi(body, this.ecPoint.getData(), this.ecPoint.getLength());

                // Only algorithm 18 appends KDF parameters after the point.
                if (this.algorithm == 18) {
                    // Write KDF paramers.
                    if (this.kdfParams.getLength() == 4) {
                        body.appendBytes(this.kdfParams.getData(), 4);
                    } else {
                        // Use the default kdf paramers.
                        byte[] kdfParams = new byte[]{0x03, 0x01, 0x08, 0x09};
                        // The defaults are stored as well as written, so later encodes and copies
                        // carry the same 4 bytes.
                        this.kdfParams.setBytes(kdfParams);
                        body.appendBytes(kdfParams, 4);
                    }
                }
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28:
                // Fixed-size points are written raw, without MPI framing, matching the fixed byte
                // counts parseBody reads.
                body.appendBytes(this.ecPoint.getData(), this.ecPoint.getLength());
                break;
            // Unknown algorithms cannot be encoded, unlike in parseBody, which accepts them.
            default: {
                PacketBuffer textBuilder = new PacketBuffer();
                textBuilder.append("Unsupport public-key algorithms: ");
                textBuilder.append(PgpUtils.getPublicKeyAlgorithmName(this.algorithm));
                throw new ProviderException(109, textBuilder.getText());
            }
        }

        if (this.version == 6) {
            this.writeInt(stream, body.getLength(), 4);
        }

        stream.appendBytes(body.getData(), body.getLength());
    }

    @Override
    protected void parseBody() throws ProviderException {
        this.version = this.readInt(1);
        checkVersion(this.version);

        this.creationTime = this.readTime();
        if ((this.version == 2 || this.version == 3)) {
            this.expireDays = this.readInt(2);
        }

        this.algorithm = (byte) this.readInt(1);
        int varLength = 0;
        if (this.version == 6) {
            // Length of the following public key material.
            varLength = this.readInt(4);
        }

        switch (this.algorithm) {
            case 1:
            case 2:
            case 3:
                this.mpiN.clear();
                this.mpiE.clear();
                this.readMpi(this.mpiN);
                this.readMpi(this.mpiE);
                break;
            case 16:
                this.mpiP.clear();
                this.mpiG.clear();
                this.mpiY.clear();

                this.readMpi(this.mpiP);
                this.readMpi(this.mpiG);
                this.readMpi(this.mpiY);
                break;
            case 17:
                this.mpiP.clear();
                this.mpiQ.clear();
                this.mpiG.clear();
                this.mpiY.clear();

                this.readMpi(this.mpiP);
                this.readMpi(this.mpiQ);
                this.readMpi(this.mpiG);
                this.readMpi(this.mpiY);
                break;
            case 19:
            case 18:
            case 22: {
                PacketBuffer oidBuffer = new PacketBuffer();
                this.ecPoint.clear();
                this.readOid(oidBuffer);
                this.readMpi(this.ecPoint);

                this.curveId = PgpUtils.identifyCurveOid(oidBuffer.getData());
                if (this.algorithm == 18) {
                    // The stored buffer keeps the length byte followed by that many bytes and must
                    // total 4. A length byte of 3 plus 3 bytes passes; any other length throws
                    // ProviderException 145.
                    int kdfLength = this.readInt(1);
                    this.kdfParams.clear();
                    this.kdfParams.appendChar((char) kdfLength);

                    this.readBytes(this.kdfParams, kdfLength);
                    if (this.kdfParams.getLength() != 4) {
                        throw new ProviderException(145, "Invalid KDF parameters.");
                    }
                }
                break;
            }
            case 25:
                // Fixed sizes are 32 bytes for 25 and 27, 56 for 26, and 57 for 28, each paired
                // with the same curve number getKeyObject uses.
                this.ecPoint.clear();
                this.readBytes(this.ecPoint, 32);
                this.curveId = 5;
                break;
            case 26:
                this.ecPoint.clear();
                this.readBytes(this.ecPoint, 56);
                this.curveId = 6;
                break;
            case 27:
                this.ecPoint.clear();
                this.readBytes(this.ecPoint, 32);
                this.curveId = 3;
                break;
            case 28:
                this.ecPoint.clear();
                this.readBytes(this.ecPoint, 57);
                this.curveId = 4;
                break;
            default:
                if (this.version == 6) {
                    // Read the following public key material.
                    this.readBytes(new PacketBuffer(), varLength);
                }
                break;
        }
    }

    /**
     * A dirty packet returns a fixed message without loading. Otherwise the return value of
     * super.toString() is discarded, and the key ID, fingerprint, version, creation time, expiry
     * days (versions 2 and 3), algorithm and key material are appended to this.text. An
     * unsupported version throws from writeKeyId.
     */
    @Override
    public String toString() {
        if (isDirty()) {
            return "Dirty public key packet.";
        }

        super.toString();
        this.text.append("\r\n\tKeyId: ");
        PacketBuffer temp = new PacketBuffer();
        writeKeyId(temp);
        PgpUtils.appendHex(temp.getData(), temp.getLength(), this.text);

        this.text.append("\r\n\tFingerPrint: ");
        temp.clear();
        writeFingerprint(temp);
        PgpUtils.appendHex(temp.getData(), temp.getLength(), this.text);

        this.text.append("\r\n\tVersion: ");
        this.text.append(getVersion());

        this.text.append("\r\n\tCreated Time: ");
        PgpUtils.appendFormattedTime(getCreationTime(), "dd-MMM-yyyy HH:mm:ss", this.text);

        if (getVersion() == 2 || getVersion() == 3) {
            this.text.append("\r\n\tExpire Days: ");
            this.text.append(getExpireDays());
        }

        this.text.append("\r\n\tAlgorithm: ");
        this.text.append(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));

        switch (this.getAlgorithm()) {
            case 1:
            case 2:
            case 3:
                this.text.append("\r\n\tn: ");
                PgpUtils.appendHex(this.getMpiN(), this.getMpiNLength(), this.text);

                this.text.append("\r\n\te: ");
                PgpUtils.appendHex(this.getMpiE(), this.getMpiELength(), this.text);
                break;
            case 16:
                this.text.append("\r\n\tp: ");
                PgpUtils.appendHex(this.getMpiP(), this.getMpiPLength(), this.text);

                this.text.append("\r\n\tg: ");
                PgpUtils.appendHex(this.getMpiG(), this.getMpiGLength(), this.text);

                this.text.append("\r\n\ty: ");
                PgpUtils.appendHex(this.getMpiY(), this.getMpiYLength(), this.text);
                break;
            case 17:
                this.text.append("\r\n\tp: ");
                PgpUtils.appendHex(this.getMpiP(), this.getMpiPLength(), this.text);

                this.text.append("\r\n\tq: ");
                PgpUtils.appendHex(this.getMpiQ(), this.getMpiQLength(), this.text);

                this.text.append("\r\n\tg: ");
                PgpUtils.appendHex(this.getMpiG(), this.getMpiGLength(), this.text);

                this.text.append("\r\n\ty: ");
                PgpUtils.appendHex(this.getMpiY(), this.getMpiYLength(), this.text);
                break;
            case 19:
            case 18:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
                this.text.append("\r\n\tCurve name: ");
                this.text.append(PgpUtils.getCurveName(this.getCurveId()));

                this.text.append("\r\n\tEC key: ");
                PgpUtils.appendHex(this.getEcPoint(), this.getEcPointLength(), this.text);
                break;
            // Unknown algorithms only print a note here, unlike getKeyObject, which throws.
            default:
                this.text.append("\r\n\tUnsupported public-key algorithm");
                break;
        }

        return this.text.getText();
    }

    /**
     * For tags 7 and 5 the source's public body length is passed to copyFromAt, and for any other
     * tag -1 is passed. Every key field, including the cached fingerprint, is then copied from
     * key.
     */
    public void copyFromSubclass(PublicKeyPacket key) {
        if (key.getTag() == 7 || key.getTag() == 5) {
            super.copyFromAt(key, key.getPublicBodyLength());
        } else {
            super.copyFromAt(key, -1);
        }

        this.version = key.version;
        this.creationTime = key.creationTime;
        this.expireDays = key.expireDays;
        this.algorithm = key.algorithm;
        this.encoded.assign(key.encoded);

        this.mpiN.assign(key.mpiN);
        this.mpiE.assign(key.mpiE);
        this.mpiP.assign(key.mpiP);
        this.mpiQ.assign(key.mpiQ);
        this.mpiG.assign(key.mpiG);
        this.mpiY.assign(key.mpiY);
        this.curveId = key.curveId;
        this.ecPoint.assign(key.ecPoint);
        this.kdfParams.assign(key.kdfParams);
    }

    /**
     * Copies the same fields as copyFromSubclass, but uses the base copyFrom for every tag.
     */
    public void copyPacketFrom(PublicKeyPacket key) {
        super.copyFrom(key);

        this.version = key.version;
        this.creationTime = key.creationTime;
        this.expireDays = key.expireDays;
        this.algorithm = key.algorithm;
        this.encoded.assign(key.encoded);

        this.mpiN.assign(key.mpiN);
        this.mpiE.assign(key.mpiE);
        this.mpiP.assign(key.mpiP);
        this.mpiQ.assign(key.mpiQ);
        this.mpiG.assign(key.mpiG);
        this.mpiY.assign(key.mpiY);
        this.curveId = key.curveId;
        this.ecPoint.assign(key.ecPoint);
        this.kdfParams.assign(key.kdfParams);
    }

}
