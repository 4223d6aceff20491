/*
 * Holds one connection's TLS handshake results and routes key material, hashing and signing by
 * role and protocol version. isClient decides which of the two CipherHolder directions receives
 * each piece of material, and protocolVersion drives the version tests. hashVersion, set by
 * selectHashVersion from the read engine, chooses the finished-hash digest and the PRF. Payload
 * encryption and decryption use an RSA key once setCertificateKey installs one, and otherwise
 * readState or writeState, which also serve signing and verification. A 512-bit RSA key shared by
 * all instances is generated on first request.
 */
package SelveVik;

/**
 * Holds the negotiated state of a TLS session.
 */
public class TlsSessionState {

    public boolean isClient = true;
    public boolean sessionFlag = false;
    public int[] negotiatedGroups = null;

    /**
     * Wire version held in a short; the version tests compare it with 768 through 772.
     */
    public short protocolVersion;

    public short cipherSuite;
    public byte[] masterSecret;
    public byte[] clientRandom;
    public byte[] serverRandom;
    public byte[] sessionId;

    public CertificateEntry readState = null;
    /**
     * 0, 1 or 2 choose MD5+SHA-1, SHA-256 or SHA-384 in computeFinishedHash and the matching PRF
     * in computePrf; other values make computeFinishedHash throw and computePrf use the TLS 1.0
     * PRF.
     */
    public int hashVersion = 0;
    public CertificateEntry writeState;

    private RsaKeyData certificateKey;
    /**
     * Set only by setCertificateKey or copyFrom; when true the payload methods use certificateKey
     * instead of readState and writeState.
     */
    private boolean hasCertificateKey = false;

    public DhKeyExchange recordSizer;

    public CipherHolder readDirection = new CipherHolder();
    public CipherHolder writeDirection = new CipherHolder();
    public byte[] clientMacKey;
    public byte[] serverMacKey;
    public byte[] clientEncKey;
    public byte[] serverEncKey;
    public byte[] clientIv;
    public byte[] serverIv;

    public byte[] exportBuffer;
    public byte[] preMasterSecret;
    public byte[] localVerifyData;
    public byte[] peerVerifyData;
    public byte[] finishedHash;
    public byte[] sessionTicket;
    public int ticketLifetime;

    public byte[] peerCertificate;
    public int certificateCount;

    public boolean extendedMasterSecret;
    public int compressionMethod;
    public byte[] extraBuffer;

    private static RsaKeyData sharedCertificateKey;
    private static Object sharedLock = new Object();
    private static boolean sharedKeyReady = false;

    public boolean isSsl3() { return protocolVersion == 768; }
    public boolean isTls10OrLater() { return protocolVersion >= 769; }
    /**
     * protocolVersion is a short, so 65277 is stored negative and fails the >= test; masking with
     * 0xFFFF compares it unsigned.
     */
    public boolean isTls11OrLater() { return protocolVersion >= 770 || (protocolVersion & 0xFFFF) == 65277; }
    public boolean isTls12() { return protocolVersion == 771; }
    public boolean isTls13() { return isTls13Version(protocolVersion); }

    /**
     * true selects the write direction's engine, false the read direction's.
     */
    public CipherSuite getHashState(boolean walletWrites) {
        return walletWrites ?
                writeDirection.engine :
                readDirection.engine;
    }

    public boolean isWriteSideReady() {
        return writeDirection.isReset();
    }

    public boolean isReadSideReady() {
        return readDirection.isReset();
    }

    public void setCertificateKey(RsaKeyData z) {
        certificateKey = z;
        hasCertificateKey = true;
    }

    /**
     * recordSizer takes priority. Otherwise, unless usesLargeRecords, the limit is readState's key
     * length for a client or writeState's for a server, and any exception, including a null state,
     * yields 0.
     */
    public int getRecordSizeLimit()
    { if (recordSizer!=null) return recordSizer.getKeySize();
        if (!usesLargeRecords()) {
            try {
                return this.isClient ? this.readState.getKeyLength() : this.writeState.getKeyLength();
            } catch (Exception ex) {
                return 0;
            }
        } else
            return 512;
    }

    /**
     * A client sends the arguments to its write direction and a server to its read direction;
     * setKeysReversed does the opposite.
     */
    public void setKeysDirect(byte[] macOut, byte[] encBlock) throws ProtocolException {
        if (this.isClient)
            writeDirection.processBlock(macOut, encBlock);
        else
            readDirection.processBlock(macOut, encBlock);
    }

    public void setKeysReversed(byte[] macIn, byte[] encIn) throws ProtocolException {
        if (this.isClient)
            readDirection.processBlock(macIn, encIn);
        else
            writeDirection.processBlock(macIn, encIn);
    }

    /**
     * Arguments are routed by position: a client gives the second to its read direction and the
     * first to its write direction, and a server does the reverse; setSwappedIvs follows the same
     * pattern.
     */
    public void setSwappedKeys(byte[] serverKey, byte[] clientKey) throws ProtocolException {
        if (this.isClient) {
            readDirection.update(clientKey);
            writeDirection.update(serverKey);
        } else {
            readDirection.update(serverKey);
            writeDirection.update(clientKey);
        }
    }

    public void setSwappedIvs(byte[] serverIv, byte[] clientIv) throws ProtocolException {
        if (this.isClient) {
            readDirection.doFinal(clientIv);
            writeDirection.doFinal(serverIv);
        } else {
            readDirection.doFinal(serverIv);
            writeDirection.doFinal(clientIv);
        }
    }

    public static boolean isTls13Version(int version) { return version == 772; }

    public void selectHashVersion() {
        hashVersion = readDirection.engine.getPrfHash(protocolVersion);
    }

    public byte[] computeFinishedHash(byte[] transcript) throws ProtocolException {
        switch (hashVersion) {
            case 0:
                return CipherEngine.digest("MD5SHA1", transcript);
            case 1:
                return CipherEngine.digest("SHA256", transcript);
            case 2:
                return CipherEngine.digest("SHA384", transcript);
            default:
                // Any hashVersion other than 0, 1 or 2 ends here with error code 276.
                throw new ProviderException(276, "Unsupported TLS version.");
        }
    }

    /**
     * local chooses the context string, which is the client's whenever the client is the signer.
     * The output is 64 + context length + 1 + hash length bytes.
     */
    public byte[] computeFinishedVerify(byte[] transcript, boolean local) throws ProtocolException {
        byte[] hash = computeFinishedHash(transcript);

        // 64 spaces, context string, zero separator, then the hash
        ByteBuilder builder = new ByteBuilder();
        for (int i = 0; i < 64; i++) builder.appendByte((byte) 0x20);

        if (this.isClient) {
            if (local) builder.append(TlsConstants.CLIENT_CERTIFICATE_VERIFY_CONTEXT);
            else builder.append(TlsConstants.SERVER_CERTIFICATE_VERIFY_CONTEXT);
        } else {
            if (local) builder.append(TlsConstants.SERVER_CERTIFICATE_VERIFY_CONTEXT);
            else builder.append(TlsConstants.CLIENT_CERTIFICATE_VERIFY_CONTEXT);
        }
        builder.appendByte((byte) 0);
        builder.append(hash);
        return builder.toBytes();
    }

    /**
     * incoming true returns the label for this side's own role and false the peer's; SSL 3 uses
     * the role labels, later versions the finished labels.
     */
    public byte[] getSenderLabel(boolean incoming) {
        if(incoming) {
            if (isSsl3()) {
                return this.isClient ? TlsConstants.CLIENT_ROLE_LABEL : TlsConstants.SERVER_ROLE_LABEL;
            } else {
                return this.isClient ? TlsConstants.CLIENT_FINISHED_LABEL : TlsConstants.SERVER_FINISHED_LABEL;
            }
        } else {
            if (isSsl3()) {
                return this.isClient ? TlsConstants.SERVER_ROLE_LABEL : TlsConstants.CLIENT_ROLE_LABEL;
            } else {
                return this.isClient ? TlsConstants.SERVER_FINISHED_LABEL : TlsConstants.CLIENT_FINISHED_LABEL;
            }
        }
    }

    /**
     * Assigns references, so arrays are shared with source; isClient, both directions, the derived
     * keys and IVs, and recordSizer keep their current values.
     */
    public void copyFrom(TlsSessionState source) {
        this.serverRandom = source.serverRandom;
        this.cipherSuite = source.cipherSuite;
        this.sessionFlag = source.sessionFlag;
        this.negotiatedGroups = source.negotiatedGroups;
        this.clientRandom = source.clientRandom;
        this.certificateKey = source.certificateKey;
        this.hasCertificateKey = source.hasCertificateKey;
        this.writeState = source.writeState;
        this.readState = source.readState;
        this.protocolVersion = source.protocolVersion;
        this.sessionId = source.sessionId;
        this.masterSecret = source.masterSecret;
        this.hashVersion = source.hashVersion;
    }

    /**
     * Only an export read engine can give large records: then true when writeState is null or its
     * key is longer than 512, otherwise false.
     */
    public boolean usesLargeRecords() {
        if (this.readDirection.engine.isExport()) {
            if(this.writeState!=null) return this.writeState.getKeyLength() > 512;
            else return true;
        } else {
            return false;
        }
    }

    /**
     * The outer check skips the lock once the key exists; the inner one, under sharedLock, stops
     * two threads that both saw false from each generating a key.
     */
    public static RsaKeyData getDefaultParams() throws ProtocolException {
        if (!sharedKeyReady) {
            synchronized (sharedLock) {
                if (!sharedKeyReady) {
                    sharedCertificateKey = CipherEngine.generateRsaKey(512);
                    sharedKeyReady = true;
                }
            }
        }
        return sharedCertificateKey;
    }

    // =========================================================================
    // Cryptographic Operations (PRF / Sign)
    // =========================================================================

    public byte[] deriveSecret(byte[] secret, byte[] label, byte[] seed, int size) throws Exception {
        // An empty label leaves the seed as is; otherwise the label is placed before the seed.
        byte[] s = seed;
        if (label.length > 0) s = TlsConstants.concatBytes(label, seed);
        return this.computePrf(secret, s, size);
    }

    /**
     * SSL 3 is tested first, so hashVersion does not matter for it; hashVersion 0 or any unlisted
     * value uses the TLS 1.0 PRF.
     */
    public byte[] computePrf(byte[] secret, byte[] seed, int size) throws Exception {
        if (this.isSsl3()) {
            return KeyDerivation.pkcs12Kdf(secret, seed, size);
        } else if (this.hashVersion == 1) {
            return KeyDerivation.tls12PrfSha256(secret, seed, size);
        } else if (this.hashVersion == 2) {
            return KeyDerivation.tls12PrfSha384(secret, seed, size);
        } else {
            return KeyDerivation.tls10Prf(secret, seed, size);
        }
    }

    public byte[] decryptPayload(byte[] data) throws Exception {
        // Each call builds a fresh CipherEngine from the certificate key; without one, this method
        // uses readState and encryptPayload uses writeState.
        if (hasCertificateKey) {
            CipherEngine crypto = new CipherEngine();
            crypto.initRsa(this.certificateKey);
            return crypto.rsaEncrypt(data);
        } else {
            return CryptoOperations.encrypt(this.readState, data);
        }
    }

    public byte[] encryptPayload(byte[] data) throws Exception {
        if (hasCertificateKey) {
            CipherEngine crypto = new CipherEngine();
            crypto.initRsa(this.certificateKey);
            return crypto.rsaDecrypt(data);
        } else {
            return CryptoOperations.encryptRaw(this.writeState, data);
        }
    }

    /**
     * Verification always uses readState and signPayload always uses writeState, whether or not a
     * certificate key is set.
     */
    public boolean verifySignature(byte[] signature, byte[] hash, String algo, boolean useDer) throws Exception {
        return CryptoOperations.verifyWithOptions(this.readState, hash, signature, algo, useDer, -1, true);
    }

    public byte[] signPayload(byte[] data, String algo, boolean useDer) throws ProtocolException {
        return CryptoOperations.sign(this.writeState, data, algo, useDer, true, 1);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Strips a leading zero byte if present.
     */
    public static byte[] stripLeadingZero(byte[] input) {
        // Removes at most one zero byte: {0, 0, 5} becomes {0, 5}. An empty array throws
        // ArrayIndexOutOfBoundsException when input[0] is read.
        if (input[0] == 0x00) {
            byte[] out = new byte[input.length - 1];
            System.arraycopy(input, 1, out, 0, out.length);
            return out;
        }
        return input;
    }

    /**
     * False for every version except TLS 1.3, and then true only for the three listed codes.
     */
    public boolean isTls13SigScheme(int scheme) {
        return this.isTls13() && (
                scheme == 2052 ||
                        scheme == 2053 ||
                        scheme == 2054
        );
    }
}
