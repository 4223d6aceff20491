/*
 * Base for block ciphers: it holds the key, IV, block size, mode, padding and related settings,
 * checks sizes against permitted ranges, and passes the key and IV to subclass factories for
 * encryptors and decryptors. Subclasses supply key and IV generation and build the codecs.
 * getEncryptor and getDecryptor generate a missing key or IV on first use and reuse it afterwards,
 * so one instance encrypts and decrypts with matching values.
 */
package SelveVik;

public abstract class SymmetricAlgorithm {
    /**
     * Measured in bits; setKey derives it from the key length.
     */
    protected int keySize;
    protected int blockSize;
    protected int mode;
    protected byte[] key;
    protected byte[] iv;
    /**
     * Permitted sizes as ranges; subclasses must fill these before any size setter runs, because
     * the validators read them without a null check.
     */
    protected KeySizeRange[] keySizes;
    protected KeySizeRange[] blockSizes;
    protected int opMode;
    protected int flags;
    protected int padding;
    protected int feedbackSize;
    
    public SymmetricAlgorithm() {
        this.key = null;
        this.iv = null;
    }
    
    public int getKeySize() {
        return this.keySize;
    }
    
    public void setKeySize(final int keySize) throws ProtocolException {
        if (!this.isKeySizeValid(keySize)) {
            throw new ProtocolException("Key size is not valid for this algorithm.");
        }
        this.keySize = keySize;
    }
    
    public int getBlockSize() {
        return this.blockSize;
    }
    
    public void setBlockSize(final int blockSize) throws ProtocolException {
        if (!this.isBlockSizeValid(blockSize)) {
            throw new ProtocolException("Block size is not valid for this algorithm.");
        }
        this.blockSize = blockSize;
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public void setKey(final byte[] key) {
        // A 16-byte key sets keySize to 128. The array is cloned, so later changes by the caller
        // do not alter the stored key; unlike setKeySize, no range check is made.
        this.keySize = key.length * 8;
        this.key = key.clone();
    }
    
    public void setIv(final byte[] iv) throws ProtocolException {
        this.setKeySize(iv.length * 8);
        this.iv = iv.clone();
    }
    
    public void setPadding(final int padding) {
        this.padding = padding;
    }

    public void setFeedbackSize(final int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    public void setOpMode(final int mode) {
        this.opMode = mode;
    }
    
    public void setFlags(final int flags) {
        this.flags = flags;
    }
    
    public ChunkCodec getEncryptor() throws ProtocolException {
        // Because generation happens lazily here, whichever of getEncryptor or getDecryptor runs
        // first fixes the key and IV for this instance.
        if (this.key == null) {
            this.generateKey();
        }
        if (this.iv == null) {
            this.generateIv();
        }
        return this.newEncryptor(this.iv, this.key);
    }
    
    public ChunkCodec getDecryptor() throws ProtocolException {
        if (this.key == null) {
            this.generateKey();
        }
        if (this.iv == null) {
            this.generateIv();
        }
        return this.newDecryptor(this.iv, this.key);
    }
    
    public ChunkCodec createEncryptor() throws ProtocolException {
        return this.getEncryptor();
    }

    public ChunkCodec createDecryptor() throws ProtocolException {
        return this.getDecryptor();
    }

    public abstract void generateKey() throws ProtocolException;
    
    public abstract void generateIv() throws ProtocolException;
    
    public abstract ChunkCodec newEncryptor(final byte[] iv, final byte[] key) throws ProtocolException;
    
    public abstract ChunkCodec newDecryptor(final byte[] iv, final byte[] key) throws ProtocolException;
    
    public boolean isKeySizeValid(final int keySize) {
        int i = 0;
        while (i < this.blockSizes.length) {
            final KeySizeRange range = this.blockSizes[i];
            int cKeySize = range.getMinSize();
            while (true) {
                if (cKeySize == keySize) {
                    return true;
                }
                if (cKeySize == range.getMaxSize()) {
                    ++i;
                    break;
                }
                cKeySize += range.getSkipSize();
            }
        }
        return false;
    }
    
    private boolean isBlockSizeValid(final int size) {
        for (int i = 0; i < this.blockSizes.length; ++i) {
            final KeySizeRange range = this.keySizes[i];
            // A positive skip steps through min, min+skip and so on up to max: for min 64, max 256
            // and skip 64, it accepts 64, 128, 192 and 256. A skip of zero or less accepts only
            // the two endpoints.
            if (range.getSkipSize() > 0) {
                for (int j = range.getMinSize(); j <= range.getMaxSize(); j += range.getSkipSize()) {
                    if (j == size) {
                        return true;
                    }
                }
            }
            else if (size == range.getMinSize() || size == range.getMaxSize()) {
                return true;
            }
        }
        return false;
    }
}
