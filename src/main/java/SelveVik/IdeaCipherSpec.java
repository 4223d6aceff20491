/*
 * Describes a cipher with a fixed 128-bit key and 64-bit IV, and builds its encrypt and decrypt
 * transforms from the key, the IV, the mode, the padding and a 64-bit tag length.
 */
package SelveVik;

public class IdeaCipherSpec extends BaseSession {
    private int tagBits;
    private int counterStart;
    private int counterStep;
    public IdeaCipherSpec() {
        // Each range allows exactly one size: 128 bits for keys and 64 for IVs.
        this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        this.ivSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        this.ivBits = 64;
        this.tagBits = 64;
        this.keyBits = 128;
        this.counterStart = 1;
        this.counterStep = 1;
    }

    @Override
    public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
        // Encryption and decryption use different classes but receive the same five arguments.
        return new IdeaCipher(key, iv, this.counterStart, this.counterStep, this.tagBits);
    }

    @Override
    public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
        return new SubkeyBlockCipher(key, iv, this.counterStart, this.counterStep, this.tagBits);
    }

    @Override
    public void generateKey() throws ProtocolException {
        // keyBits / 8 gives 16 random bytes for the 128-bit key; generateIv likewise draws 64 / 8
        // = 8 bytes.
        this.setKey(RandomBytes.generate(this.keyBits / 8));
    }

    @Override
    public void generateIv() throws ProtocolException {
        this.setIv(RandomBytes.generate(this.ivBits / 8));
    }

    @Override
    public void setKey(byte[] key) throws ProtocolException {
        super.setKey(key);
    }

    // counterStart and counterStep are the cipher mode and padding the transforms are built with.
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        this.counterStart = mode;
    }

    @Override
    public void setPadding(int padding) {
        super.setPadding(padding);
        this.counterStep = padding;
    }
}
