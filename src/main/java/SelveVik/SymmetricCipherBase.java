package SelveVik;

/**
 * A symmetric cipher engine as CipherEngine drives it: initAlgorithm picks the algorithm by name,
 * sets key, IV, mode and padding and builds the encryptor or decryptor; the data then goes through
 * that transform in pieces. The AEAD algorithms take nonce, tag length and associated data in
 * initAead; encodeWithTag appends the tag to the last piece and decodeWithTag takes it off.
 *
 * The subclasses keep the algorithm as engine or algorithm, the transform as cipher or transform,
 * and the direction as forEncryption or encrypting; the methods here read whichever is set.
 */
abstract class SymmetricCipherBase implements CipherCodec {
    protected SymmetricAlgorithm engine;
    protected SymmetricAlgorithm algorithm;
    protected ChunkCodec cipher;
    protected ChunkCodec transform;
    protected boolean forEncryption;
    protected boolean encrypting;

    /** Tag length in bytes, as the last initAead gave it. */
    private int tagBytes = 16;

    // name, key, iv, encrypting, cipher mode, padding mode, "Name=Value,..." extra parameters
    public abstract void initAlgorithm(String name, byte[] key, byte[] iv, boolean encrypt, int cipherMode, int paddingMode, String extra)
            throws CertificateParseException;

    @Override
    public void writeRecord(String name, byte[] key, byte[] iv, boolean encrypt, int cipherMode, int paddingMode, String extra)
            throws CertificateParseException {
        initAlgorithm(name, key, iv, encrypt, cipherMode, paddingMode, extra == null ? "" : extra);
    }

    protected SymmetricAlgorithm currentAlgorithm() {
        return engine != null ? engine : algorithm;
    }

    protected ChunkCodec currentTransform() throws CertificateParseException {
        ChunkCodec t = cipher != null ? cipher : transform;
        if (t == null) {
            throw new CertificateParseException("The symmetric algorithm is not initialized.");
        }
        return t;
    }

    protected boolean isEncrypting() {
        return forEncryption || encrypting;
    }

    private void setTransform(ChunkCodec t) {
        if (engine != null) {
            cipher = t;
        } else {
            transform = t;
        }
    }

    /**
     * The transform for one direction: encode encrypts and decode decrypts, whatever direction the
     * set-up flag gave (its callers pass it both ways: CipherProcessor false to encrypt, the key
     * file readers true to decrypt). A transform of the other direction is built once, on the
     * first call, from the key and IV set up before.
     */
    private ChunkCodec transformFor(boolean encrypt) throws Exception {
        ChunkCodec t = currentTransform();
        if (encrypt != isEncrypting()) {
            SymmetricAlgorithm alg = currentAlgorithm();
            t = encrypt ? alg.createEncryptor() : alg.createDecryptor();
            setTransform(t);
            forEncryption = encrypt;
            encrypting = encrypt;
        }
        return t;
    }

    /** Runs len bytes through the transform; done marks the last piece. */
    private byte[] run(byte[] b, int off, int len, boolean done, boolean encrypt) throws Exception {
        ChunkCodec t = transformFor(encrypt);
        if (done) {
            return t.finish(b, off, len);
        }
        byte[] out = new byte[len + 2 * Math.max(16, Math.max(t.getBlockSize(), t.getOutputSize()))];
        int n = t.process(b, off, len, out, 0);
        if (n == out.length) {
            return out;
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    @Override
    public byte[] encode(byte[] b, int off, int len, boolean done) throws Exception {
        return run(b, off, len, done, true);
    }

    @Override
    public byte[] decode(byte[] b, int off, int len, boolean done) throws Exception {
        return run(b, off, len, done, false);
    }

    /**
     * Sets nonce, tag length (tlen bytes) and associated data on the AEAD algorithm and builds a
     * new transform for them with the key set before.
     */
    @Override
    public void initAead(byte[] nonce, int tlen, byte[] ad, boolean done) throws CertificateParseException {
        SymmetricAlgorithm alg = currentAlgorithm();
        if (!(alg instanceof AeadCipherBase)) {
            throw new CertificateParseException("The symmetric algorithm is not an AEAD algorithm.");
        }
        AeadCipherBase aead = (AeadCipherBase) alg;
        aead.setNonce(nonce);
        if (tlen > 0) {
            aead.setTagLength(tlen * 8);
            tagBytes = tlen;
        }
        aead.setAad(ad == null ? new byte[0] : ad);
        setTransform(isEncrypting() ? aead.getEncryptor() : aead.getDecryptor());
    }

    @Override
    public byte[] encodeWithTag(byte[] key, int offset, int length, boolean last) throws Exception {
        byte[] out = encode(key, offset, length, last);
        ChunkCodec t = currentTransform();
        if (!last || !(t instanceof ByteHolder)) {
            return out;
        }
        byte[] tag = ((ByteHolder) t).getData();
        if (tag == null || tag.length == 0) {
            return out;
        }
        byte[] sealed = new byte[out.length + tag.length];
        System.arraycopy(out, 0, sealed, 0, out.length);
        System.arraycopy(tag, 0, sealed, out.length, tag.length);
        return sealed;
    }

    @Override
    public byte[] decodeWithTag(byte[] wrapped, int offset, int length, boolean last) throws Exception {
        ChunkCodec t = transformFor(false);
        if (!last || !(t instanceof ByteHolder)) {
            return decode(wrapped, offset, length, last);
        }
        if (length < tagBytes) {
            throw new CertificateParseException("The input is shorter than the authentication tag.");
        }
        byte[] tag = new byte[tagBytes];
        System.arraycopy(wrapped, offset + length - tagBytes, tag, 0, tagBytes);
        ((ByteHolder) t).setData(tag);
        return decode(wrapped, offset, length - tagBytes, true);
    }
}
