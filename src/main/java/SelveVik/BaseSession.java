package SelveVik;

/**
 * Base of the symmetric algorithms whose encryptors and decryptors are built from a key and an IV.
 * Key and IV lengths are checked against keySizes and ivSizes (in bits) when set; a missing key or
 * IV is generated when an encryptor or decryptor is asked for.
 */
public abstract class BaseSession extends SymmetricAlgorithm {

    protected KeySizeRange[] ivSizes;
    protected int ivSize;

    // Sizes in bits, cipher mode and padding mode, under the names some subclasses keep them.
    protected int keyBits;
    protected int ivBits;
    protected int blockBits;
    protected int cipherMode;
    protected int paddingMode;

    public abstract ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException;

    public abstract ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException;

    @Override
    public ChunkCodec newEncryptor(byte[] iv, byte[] key) throws ProtocolException {
        return createEncryptor(key, iv);
    }

    @Override
    public ChunkCodec newDecryptor(byte[] iv, byte[] key) throws ProtocolException {
        return createDecryptor(key, iv);
    }

    @Override
    public void setKey(byte[] key) throws ProtocolException {
        if (keySizes != null && !RandomBytes.isKeySizeAllowed(keySizes, key.length * 8)) {
            throw new ProtocolException("Specified key is not a valid size for this algorithm.");
        }
        super.setKey(key);
    }

    @Override
    public void setIv(byte[] iv) throws ProtocolException {
        if (ivSizes != null && !RandomBytes.isKeySizeAllowed(ivSizes, iv.length * 8)) {
            throw new ProtocolException("Specified initialization vector (IV) is not a valid size for this algorithm.");
        }
        this.iv = iv.clone();
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        this.cipherMode = mode;
    }

    @Override
    public void setPadding(int padding) {
        super.setPadding(padding);
        this.paddingMode = padding;
    }

    public void setNonce(byte[] nonce) throws ProtocolException {
        setIv(nonce);
    }
}
