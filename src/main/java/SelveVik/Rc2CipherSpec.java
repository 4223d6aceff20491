package SelveVik;

/// <summary>
/// Block cipher specification with 64-bit blocks and initial values.
/// </summary>
public class Rc2CipherSpec extends BaseSession {
    private int groupSize;
    private int unitSize;
	
    /**
     * Keys range from 112 bits (8 bits if weak keys are allowed) up to 128 bits in 8-bit steps.
     * The IV is fixed at 64 bits, with 64-bit blocks.
     */
    public Rc2CipherSpec() {
        keySizes = new KeySizeRange[] { new KeySizeRange(
                                                CryptoConfigBase.allowWeakKeyLengths ? 8 : 112, 
                                                128, 
                                                8 
                                        )};
        ivSizes = new KeySizeRange[] {  new KeySizeRange(
                                                64, 
                                                64, 
                                                0 
                                        )};
        ivBits = 64;
        blockBits = 64;
        keyBits = 64;
        groupSize = 1;
        unitSize = 1;
    }
    
    @Override
    public void generateKey() throws ProtocolException {
        // Generates keyBits / 8 bytes, which is 8 bytes at the default of 64 bits.
        setKey(RandomBytes.generate(keyBits / 8));
    }
    
    @Override
    public void generateIv() throws ProtocolException {
        setIv(RandomBytes.generate(ivBits / 8));
    }

    /// <summary>
    /// Creates an encryption instance.
    /// </summary>
    /// <param name="key">The encryption key.</param>
    /// <param name="iv">The initial value.</param>
    /// <returns>The encryption instance.</returns>
    @Override
    public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
        return new BlockKeyCipher(key, iv, groupSize, unitSize, blockBits);
    }
    
    /// <summary>
    /// Creates a decryption instance.
    /// </summary>
    /// <param name="key">The encryption key.</param>
    /// <param name="iv">The initial value.</param>
    /// <returns>The decryption instance.</returns>
    @Override
    public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
        return new KeyedBlockWrapper(key, iv, groupSize, unitSize, blockBits);
    }

    // groupSize and unitSize are the cipher mode and padding the transforms are built with.
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        groupSize = mode;
    }

    @Override
    public void setPadding(int padding) {
        super.setPadding(padding);
        unitSize = padding;
    }

}
