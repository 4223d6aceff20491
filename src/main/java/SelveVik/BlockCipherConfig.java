/*
 * Fixes a cipher session to a 128-bit key with 64-bit block and IV sizes, fills key and IV with
 * random bytes sized from those bit counts, and builds a KeyedCipherStream for encryption and an
 * XxteaDecryptor for decryption.
 */
package SelveVik;

/**
 * Cipher settings with a 128-bit key and a 64-bit IV.
 */
public class BlockCipherConfig extends BaseSession {

    public BlockCipherConfig()
    {
        keySizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        ivSizes = new KeySizeRange[]{new KeySizeRange(64, 2147483615, 32)};
        ivBits = 64;
        blockBits = 64;
        keyBits = 128;
        cipherMode = 1;
        paddingMode = 1;
    }

    @Override
    public void generateKey() throws CertificateParseException
    {
        // Generate a random key.
        setKey(RandomBytes.generate(keyBits / 8));
    }

    @Override
    public void generateIv() throws CertificateParseException
    {
        setIv(RandomBytes.generate(ivBits / 8));
    }

    @Override
    public ChunkCodec createEncryptor(byte[] key, byte[] nonceOrIv) throws CertificateParseException
    {
        // Both codecs receive the IV length in bytes (ivBits / 8 = 8) but the block size in bits
        // (64).
        return new KeyedCipherStream(key, nonceOrIv, cipherMode, paddingMode, ivBits / 8, blockBits);
    }

    @Override
    public ChunkCodec createDecryptor(byte[] key, byte[] nonceOrIv) throws CertificateParseException
    {
        return new XxteaDecryptor(key, nonceOrIv, cipherMode, paddingMode, ivBits / 8, blockBits);
    }
}
